package unnamed

/**
 * The class's simple name, by which errors are counted.
 */
fun Throwable.simpleName(): String = this::class.java.simpleName

fun Long.millisecondsToMinutes(): Long = this / 60_000L
