package co.calvitro.im.xep;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Chat extension serialized as one self-closing element carrying a numeric type and an optional
 * text.
 */
public class ActionMessage implements ExtensionElement {
	
	//Stores the type of action.
	private int type;
	//Stores any text
	private String text1;
	
	
	public ActionMessage(int type) {
		this.type=type;		
	}
	
	public int getType() {
		return type;
	}
	
	public String getText1() {
		return text1;		
	}

	@Override
	public String getElementName() {
		return "action";
	}

	@Override
	public CharSequence toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(getElementName());
        buf.append(" xmlns=\"").append(getNamespace()).append("\" ");
        buf.append("type").append("=\"").append(type).append("\" ");
        // text1 is escaped so quotes or angle brackets in it cannot break the attribute; unset, it
        // is left out and reads back as null.
        if (text1 != null)
            buf.append("text1").append("=\"").append(StringUtils.escapeForXML(text1)).append("\" ");	                
        buf.append(" />");	                
        return buf.toString();
	}
	
	@Override
	public String getNamespace() {
		return ActionMessageProvider.NAMESPACE;
	}
	
	public void setText1(String value) {
		this.text1 = value;
	}
    
    @Override
	public String toString() {
    	// Debug form only, not the wire format.
    	return "action_message:"+type+":text1:"+text1;
    }
    
    public static class Type {
    	/**
    	 * Wire value sent in the type attribute.
    	 */
    	public static final int InviteToMuc = 1;
    }
	
}
