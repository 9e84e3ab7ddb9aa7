package org.valvilor.dto;

import java.util.Date;

/**
 * One chat message: who wrote it, the text and the server time it was posted.
 */
public class ChatMessage {

	public long id;
	public String name;
	public String message;
	public Date time;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}
}
