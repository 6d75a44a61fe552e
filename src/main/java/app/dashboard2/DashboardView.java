/*
 * View contract for loading state, badge count, empty state and error display.
 */
package app.dashboard2;

public interface DashboardView {
    void setLoading(boolean loading);
    void setBadgeCount(int badgeCount);
    void setEmptyState(boolean show);
    void showError(int message);
}
