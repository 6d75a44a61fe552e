/*
 * Stand-in for OpenGraphParser (com.kedia.ogparser, published on JitPack only, not on Maven
 * Central): the Open Graph fields of a page. Only the members the app calls.
 */
package com.kedia.ogparser;

public class OpenGraphResult {
    private String title;
    private String description;
    private String url;
    private String image;
    private String siteName;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
    public String getSiteName() { return siteName; }
    public void setSiteName(String siteName) { this.siteName = siteName; }
}
