package com.car.common.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextParserTest {

	@Test
	public void findsWhatWasSaidInEachForm() {
		// understanding result, and a choice made in the dialog
		assertEquals("导航到公司", TextParser.parse("{\"rc\":0,\"text\":\"导航到公司\",\"service\":\"map\"}").text);
		assertEquals("第一", TextParser.parse("{\"text\":\"第一\"}").text);
		// dictation result: the first candidate of each word
		assertEquals("打开相机", TextParser.parse("{\"sn\":1,\"ls\":true,\"ws\":[{\"cw\":[{\"w\":\"打开\"},{\"w\":\"大开\"}]},"
				+ "{\"cw\":[]},{\"cw\":[{\"w\":\"相机\"}]}]}").text);
		// an engine's plain message stays as it is; JSON that says nothing gives ""
		assertEquals("语音识别超时失败", TextParser.parse("语音识别超时失败").text);
		assertEquals("", TextParser.parse("{\"rc\":4}").text);
		assertNull(TextParser.parse(null).text);
	}
}
