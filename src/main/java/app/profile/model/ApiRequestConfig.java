package app.profile.model;

/**
 * Extra configuration that a profile update carries: a code (such as a sign-in token) and the
 * name of its kind (such as "sso").
 */
public class ApiRequestConfig {
    private final String code;
    private final String name;

    private ApiRequestConfig(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public static class Builder {
        private String code;
        private String name;

        public Builder setUrl(String url) {
            this.code = url;
            return this;
        }

        public Builder setType(String type) {
            this.name = type;
            return this;
        }

        public Builder setTag(String tag) {
            this.name = tag;
            return this;
        }

        public ApiRequestConfig build() {
            return new ApiRequestConfig(code, name);
        }
    }
}
