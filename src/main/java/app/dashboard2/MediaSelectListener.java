package app.dashboard2;

/** The dashboard carousel adapter: the page selected now, which is also the current index. */
public interface MediaSelectListener extends PageIndexProvider {
    int getSelectedPage();

    @Override
    default int getCurrentIndex() {
        return getSelectedPage();
    }
}
