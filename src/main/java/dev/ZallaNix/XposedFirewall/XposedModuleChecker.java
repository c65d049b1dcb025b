package dev.ZallaNix.XposedFirewall;

public class XposedModuleChecker {

	/**
	 * Always returns false from this code.
	 */
	public boolean isModuleEnable() {
		// Returns false unless the result is replaced by an Xposed hook.
		return false;
	}

}
