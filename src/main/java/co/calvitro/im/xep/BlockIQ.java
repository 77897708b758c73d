/*
 * Builds blocking-namespace IQs whose child element name (blocklist, block or unblock) is fixed at
 * construction and which carry a list of JIDs; block and unblock are typed set, and
 * BlockIQProvider fills the list through addItem when parsing.
 */
package co.calvitro.im.xep;

import co.calvitro.im.extras.Utils;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;

public class BlockIQ extends IQ {

    public static final String ELEMENT_NAMESPACE= "urn:xmpp:blocking";
    
    public static final String ELEMENTNAME_BLOCKLIST = "blocklist";    
    public static final String ELEMENTNAME_UNBLOCK = "unblock";
    public static final String ELEMENTNAME_BLOCK = "block";
    public ArrayList <String> items = new ArrayList<String>();

    public BlockIQ(String ElementName) {
        super(ElementName , ELEMENT_NAMESPACE );    

        // Any other name, such as blocklist, keeps the IQ type the superclass gives it.
        if (ElementName.equals(ELEMENTNAME_UNBLOCK)) {
        	setType(Type.set);
        } else if (ElementName.equals(ELEMENTNAME_BLOCK)) {
        	setType(Type.set);
        }
    }


    public void addItem(String _item) {
        items.add(_item);
    }

    public ArrayList<String> getItems() {
        return this.items;
    }


    @Override
    protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder xml) {        

        // With items, each JID is written as an empty item element, e.g. [a@x] gives <item
        // jid="a@x"/> inside the child; with none, the child is written as an empty element.
        if (this.items.size() > 0) {

            xml.rightAngleBracket();
            for(String item : items) {
                xml.halfOpenElement("item");                    
                xml.attribute("jid", item);                
                Utils.log("Rowan","adding attrib:"+item);
                xml.closeEmptyElement();  
            }

        } else {
            xml.setEmptyElement();
        }
        return xml;
    }

    @Override
    public String toString() {
        return this.getChildElementName()+":"+this.items;
    }

    public boolean isBlockList() {
        return this.getChildElementName().equals(ELEMENTNAME_BLOCKLIST);        
    }
}
