/*
 * Exposes one no-op hook, both as a returned function value and as a direct call.
 */
package uts.sdk.modules.qyjHwpush

private val ensureHuaweiPushDeps = fun(): Unit {
	// Intentionally does nothing.
}

public fun getEnsureHuaweiPushDeps(): () -> Unit {
	return ensureHuaweiPushDeps
}

public fun ensureHuaweiPushDepsByJs(): Unit {
	ensureHuaweiPushDeps()
}
