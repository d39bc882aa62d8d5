/*
 * Builds and reads a command element: the type attribute names the command and the text carries
 * its value. A null value writes the element empty.
 */
package com.welsanor.messaging.extensions

/**
 * An instruction to the members of a group, such as reloading the group's details:
 * `<command type="update-group">value</command>`.
 */
class CommandExtension() : ImExtension("command") {

    enum class CommandType(val value: String) {
        UPDATE_GROUP("update-group");

        companion object {
            fun from(value: String): CommandType? = values().firstOrNull { it.value == value }
        }
    }

    constructor(type: CommandType, value: String?) : this() {
        setAttribute("type", type.value)
        text = value
    }

    /**
     * Null when the type attribute is missing or unknown.
     */
    fun getCommandType(): CommandType? = CommandType.from(attribute("type"))

    fun getValue(): String? = text
}
