/*
 * Maps an itunesimage element, keeping its href attribute and its text content as separate
 * strings.
 */
package rthk.prime.node;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name="itunesimage", strict = false)
public class ItunesImage {
	@Attribute(name="href", required=false)
        public String href;
        @Text
        public String string;
}
