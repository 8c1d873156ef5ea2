package map.safelist;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
