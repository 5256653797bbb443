/*
 * Request and reply body with one text field; the no-argument constructor lets JSON binding create
 * it.
 */
package com.calnevel.cloud.osoa.example;

public class Greeting {

    private String text;

    public Greeting() {
    }

    public Greeting(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
