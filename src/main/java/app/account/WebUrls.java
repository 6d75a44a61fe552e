/*
 * Builds web page URLs from AppUtils.getBaseRegionUrl() only once, when Urls and this interface
 * are initialized, so a region that changes afterwards is not reflected. Several Urls getters
 * return the same string under different names. urls and registerUrl are interface constants, so
 * implementing classes such as AuthPresenter can use them unqualified.
 */
package app.account;

import app.util.AppUtils;

public interface WebUrls {

    final class Urls {

        static final Urls instance = new Urls();

        /**
         * The ai, ci, delete and feedback paths end with "?", while learn-more does not.
         */
        private static final String learnMoreUrlPath = AppUtils.getBaseRegionUrl() + "/learn-more";

        private static final String aiUrlPath = AppUtils.getBaseRegionUrl() + "/ai?";

        private static final String ciUrlPath = AppUtils.getBaseRegionUrl() + "/ci?";

        private static final String deleteAccountUrlPath = AppUtils.getBaseRegionUrl() + "/user/account/delete/request?";

        private static final String feedbackUrlPath = AppUtils.getBaseRegionUrl() + "/app/feedback?";


        private Urls() {
        }

        public final String getAiUrl() {
            return aiUrlPath;
        }

        public final String getFeedbackUrl() {
            return feedbackUrlPath;
        }

        public final String getCiUrl() {
            return ciUrlPath;
        }

        public final String getLearnMoreUrl() {
            return learnMoreUrlPath;
        }

        // Other names the screens use: the institution request ("ai") and claim ("ci") pages
        public static String getBaseUrl() {
            // Unlike the other getters this one is static, and it returns the same ai path as
            // getAiUrl, not AppUtils.getBaseUrl.
            return aiUrlPath;
        }

        public final String institutionRequestUrl() {
            return aiUrlPath;
        }

        public final String claimInstitutionUrl() {
            return ciUrlPath;
        }

        public final String getClaimInstituteUrl() {
            return ciUrlPath;
        }

        public final String feedbackUrl() {
            return feedbackUrlPath;
        }
    }

    Urls urls = Urls.instance;

    /** The region web site's sign-up page. */
    String registerUrl = AppUtils.getBaseRegionUrl() + "/register";
}
