package app.ads

class Logs {
    companion object {
        /** The log tag of a class: its simple name. */
        fun tagOf(cls: Class<*>): String = cls.simpleName
    }
}
