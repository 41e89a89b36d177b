package com.car.control.share;

/**
 * A CarLife forum post, as shared.
 */
public class Post {
	public long id;
	public String author;
	public String content;
}
