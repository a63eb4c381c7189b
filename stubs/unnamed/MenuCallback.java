// Compile-only stand-in for appcompat's MenuPresenter.Callback as the copy in MediaSupport.java implements it.
package unnamed;

public interface MenuCallback {
    void onCloseMenu(MenuModel menu, boolean allMenusAreClosing);

    boolean onOpenSubMenu(MenuModel menu);
}
