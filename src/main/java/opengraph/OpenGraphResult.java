/*
 * Holds one page's preview as plain getters and setters. NotificationSink fills every field in
 * read before it hands the object to the callback.
 */
package opengraph;

/** What a web page says about itself in its Open Graph tags (og:title, og:image, ...). */
public class OpenGraphResult {
    /**
     * title, description, imageUrl, videoUrl, siteName and type are "" where the page lacks the
     * tag, or null when showNullValue was set.
     */
    private String title;
    private String description;
    /**
     * Taken from og:url, else from the address the page finally came from, so it is never null.
     */
    private String url;
    private String imageUrl;
    private String videoUrl;
    private String siteName;
    /**
     * The host of url, or null when it has none.
     */
    private String domain;
    private String type;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public String getVideoUrl() { return videoUrl; }
    public void setVideoUrl(String videoUrl) { this.videoUrl = videoUrl; }
    public String getSiteName() { return siteName; }
    public void setSiteName(String siteName) { this.siteName = siteName; }
    public String getDomain() { return domain; }
    public void setDomain(String domain) { this.domain = domain; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
}
