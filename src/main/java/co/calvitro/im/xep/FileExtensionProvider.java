/*
 * Rebuilds a FileExtension from a file element's attributes through its setters, after logging
 * each attribute name and value; FileExtension uses NAMESPACE here as its own namespace.
 */
package co.calvitro.im.xep;

import co.calvitro.im.extras.Utils;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FileExtensionProvider extends ExtensionElementProvider <FileExtension>{
	
    public static final String ELEMENT = "file";
    public static final String NAMESPACE = "swap:xmpp:file";
	
    @Override
	public FileExtension parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
		
        FileExtension file_extension = new FileExtension();
        
        int total = parser.getAttributeCount();
        Utils.log("Rowan","total-attributes:"+total);
        for (int i=0; i<total; i++) {
        	Utils.log("Rowan","attr:"+parser.getAttributeName(i)+":"+parser.getAttributeValue(i));
        }
        
        // An absent name, url or local becomes null, and an absent size leaves 0; caption and
        // thumb ignore null, "" and "null", so the "" that toXML writes for them reads back as
        // null.
        file_extension.setName(parser.getAttributeValue(null, "name"));                
    	file_extension.setUrl(parser.getAttributeValue(null,"url"));
    	// A size that is present but not a whole number makes Long.valueOf throw
    	// NumberFormatException.
    	file_extension.setSize(parser.getAttributeValue(null,"size"));
    	file_extension.setLocal(parser.getAttributeValue(null,"local"));
    	file_extension.setCaption(parser.getAttributeValue(null, "caption"));
    	file_extension.setThumbUrl(parser.getAttributeValue(null, "thumb"));
    	
		return file_extension;
	}
    
	
}
