package rthk.prime.node;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * The media file of an item. Non-strict, so the length and type attributes are skipped.
 */
@Root(name="enclosure", strict = false)
public class Enclosure {
	@Attribute(name="url")
	public String url;
}
