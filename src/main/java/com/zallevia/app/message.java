package com.zallevia.app;

/**
 * Holds one message's fields, all kept as strings.
 */
public class message {
	String subject;
	String body;
	String time;
	String id;
	String read;
}
