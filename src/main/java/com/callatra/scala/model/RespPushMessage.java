/*
 * Mutable bean with a getter and setter per field. The id is a boxed Long, so a line that carries
 * no id leaves it null rather than zero.
 */
package com.callatra.scala.model;

/**
 * A message line from the push server: {"id", "title", "contentDigest"}.
 */
public class RespPushMessage {

    private Long id;
    private String title;
    private String contentDigest;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContentDigest() {
        return contentDigest;
    }

    public void setContentDigest(String contentDigest) {
        this.contentDigest = contentDigest;
    }
}
