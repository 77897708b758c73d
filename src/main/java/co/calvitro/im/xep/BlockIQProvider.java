/*
 * Parses a blocking IQ child into a BlockIQ named by the element name given at construction, so
 * one instance always yields that one name.
 */
package co.calvitro.im.xep;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BlockIQProvider extends IQProvider<BlockIQ> {

    private String element_name;
    

    public BlockIQProvider(String element_name) {                
        this.element_name = element_name;        
    }

    @Override
    public BlockIQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {

        BlockIQ list = new BlockIQ(element_name);
        // Holds the jid of the latest item start tag until its end tag adds it.
        String jid ="";
        while(true) {
            int eventType = parser.next();

            switch(eventType) {
            case XmlPullParser.START_TAG:
                if (parser.getName().equals("item")) {
                    jid = parser.getAttributeValue("", "jid");
                }
                break;

            case XmlPullParser.END_TAG:
                // initialDepth is the child element's own depth, so its end tag ends parsing;
                // every deeper end tag adds one jid, e.g. items a and b give [a, b], and no items
                // give an empty list.
                if (parser.getDepth() == initialDepth) {
                    return list;
                } else {
                    //it's an individual entry.
                    list.addItem(jid);
                }
                break;
            }//switch                        

        }//while

    }//parse

}//provider
