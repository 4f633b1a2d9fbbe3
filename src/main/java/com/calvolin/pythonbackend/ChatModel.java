package com.calvolin.pythonbackend;

/**
 * One chat row: a sent message has no name.
 */
public class ChatModel {
    public String name;
    public String message;
    public boolean isSend;

    public ChatModel(String name, String message, boolean isSend) {
        this.name = name;
        this.message = message;
        this.isSend = isSend;
    }
}
