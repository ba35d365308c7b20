package dorrevel.com.locker;

public interface ActivityStartingListener {
	public void onActivityStarting(String packageName, String className);
}
