/*
 * Holds the attributes, text and attribute-only children of a custom chat extension. Subclass
 * constructors fill them, and toXML writes them in insertion order, children before text.
 * ImExtensionProvider reads the same shape back into a fresh instance made by its factory.
 */
package com.welsanor.messaging.extensions

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.jivesoftware.smack.util.XmlStringBuilder
import org.xmlpull.v1.XmlPullParser

/**
 * A packet extension of the chat server's own namespace: an element with attributes, optionally
 * text and child elements that carry attributes only, such as
 * `<group xmlns="http://www.welsanor.com/im" action="invite"><user id="ann"/></group>`.
 */
abstract class ImExtension(private val elementName: String) : ExtensionElement {

    /** Attributes in the order they are written. */
    val attributes = LinkedHashMap<String, String>()

    /** Child elements: name and attributes. */
    val children = ArrayList<Pair<String, Map<String, String>>>()

    var text: String? = null

    override fun getElementName(): String = elementName

    override fun getNamespace(): String = NAMESPACE

    /**
     * A missing attribute reads as an empty string, so subclass getters never return null and enum
     * lookups find no match.
     */
    protected fun attribute(name: String): String = attributes[name] ?: ""

    protected fun setAttribute(name: String, value: String?) {
        // A null value removes the attribute, so optional values are omitted rather than written.
        if (value == null) attributes.remove(name) else attributes[name] = value
    }

    override fun toXML(enclosingNamespace: String?): CharSequence {
        val xml = XmlStringBuilder(this)
        attributes.forEach { (name, value) -> xml.attribute(name, value) }
        val body = text
        // Only when text and children are both absent is the element self-closed. A text of ""
        // still counts and is written with separate open and close tags.
        if (body == null && children.isEmpty()) {
            return xml.closeEmptyElement()
        }
        xml.rightAngleBracket()
        children.forEach { (name, childAttributes) ->
            xml.halfOpenElement(name)
            childAttributes.forEach { (key, value) -> xml.attribute(key, value) }
            xml.closeEmptyElement()
        }
        if (body != null) {
            xml.escape(body)
        }
        return xml.closeElement(this)
    }

    companion object {
        const val NAMESPACE = "http://www.welsanor.com/im"
    }
}

/**
 * Reads an [ImExtension] of the kind [create] makes: its attributes, its text and the attributes of
 * its child elements.
 */
class ImExtensionProvider<T : ImExtension>(private val create: () -> T) : ExtensionElementProvider<T>() {

    override fun parse(parser: XmlPullParser, initialDepth: Int): T {
        val extension = create()
        for (i in 0 until parser.attributeCount) {
            extension.attributes[parser.getAttributeName(i)] = parser.getAttributeValue(i)
        }
        val text = StringBuilder()
        while (true) {
            when (parser.next()) {
                // Every start tag inside, at any depth, becomes a child with its attributes in one
                // flat list. Text inside children is not kept.
                XmlPullParser.START_TAG -> {
                    val childAttributes = LinkedHashMap<String, String>()
                    for (i in 0 until parser.attributeCount) {
                        childAttributes[parser.getAttributeName(i)] = parser.getAttributeValue(i)
                    }
                    extension.children.add(parser.name to childAttributes)
                }
                XmlPullParser.TEXT -> if (parser.depth == initialDepth) text.append(parser.text)
                // The element's own end tag is the first END_TAG back at the initial depth.
                // END_DOCUMENT stops a truncated stream.
                XmlPullParser.END_TAG -> if (parser.depth == initialDepth) break
                XmlPullParser.END_DOCUMENT -> break
            }
        }
        // Text stays null when none was read, so an empty text does not survive a round trip.
        if (text.isNotEmpty()) {
            extension.text = text.toString()
        }
        return extension
    }
}
