/* Stand-in for libffmpeg, which libMediaToolJNI is loaded after: it holds nothing. */
