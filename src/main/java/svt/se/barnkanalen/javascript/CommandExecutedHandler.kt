package svt.se.barnkanalen.javascript

/**
 * Called right after the statement is passed to loadUrl. No script return value is delivered.
 */
internal interface CommandExecutedHandler {
	/**
	 * Invoked when a JavaScript statement has been executed. Only invoked if the handler
	 * was present at command construction time.
	 *
	 * @param statement the executed statement string.
	 */
	fun executed(statement: String)
}
