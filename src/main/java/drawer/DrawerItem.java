package drawer;

/** One row of the navigation drawer: its label and icon. */
public class DrawerItem {

	public final String title;
	public final int icon;

	public DrawerItem(String title, int icon) {
		this.title = title;
		this.icon = icon;
	}
}
