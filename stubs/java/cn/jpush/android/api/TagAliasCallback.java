// Stand-in for the JPush push SDK's TagAliasCallback (cn.jpush.android.api), which the registry
// does not serve.
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	void gotResult(int code, String alias, Set<String> tags);
}
