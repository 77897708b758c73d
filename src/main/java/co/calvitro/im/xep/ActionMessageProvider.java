/*
 * Rebuilds an ActionMessage from an action element's type and text1 attributes; ActionMessage uses
 * NAMESPACE here as its own namespace.
 */
package co.calvitro.im.xep;

import co.calvitro.im.extras.Utils;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ActionMessageProvider extends ExtensionElementProvider <ActionMessage>{
	
    public static final String ELEMENT = "action";
    public static final String NAMESPACE = "swap:xmpp:action";
	
    @Override
	public ActionMessage parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
		
		
        int total = parser.getAttributeCount();
        Utils.log("Rowan","total-attributes:"+total);
        for (int i=0; i<total; i++) {
        	Utils.log("Rowan","attr:"+parser.getAttributeName(i)+":"+parser.getAttributeValue(i));
        }
        
        
    	// type must be a decimal integer, e.g. "1" for Type.InviteToMuc; Integer.parseInt throws
    	// NumberFormatException when it is absent or not numeric.
    	ActionMessage action_message = new ActionMessage(Integer.parseInt(parser.getAttributeValue(null, "type")));
    	// A missing text1 comes back null, as for an ActionMessage whose text1 was never set.
    	action_message.setText1(parser.getAttributeValue(null,"text1"));    	
    	
		return action_message;
	}
    
	
}
