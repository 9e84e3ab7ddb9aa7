package org.valvilor.dto;

/**
 * A chat room of the race. Rooms are equal when their ids are, and toString gives the name, as
 * shown in the room list.
 */
public class ChatRoom {

	public long id;
	public String name;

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

	@Override
	public boolean equals(Object o) {
		return o instanceof ChatRoom && ((ChatRoom) o).id == id;
	}

	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}

	public String toString() {
		return name;
	}
}
