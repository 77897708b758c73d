/*
 * Carries file-share metadata and writes it as one empty file element in FileExtensionProvider's
 * namespace, with name, url, local, caption and thumb escaped as attribute values and size written
 * as a number. The caption and thumb setters drop null, empty and "null" inputs, while toXML turns
 * a null caption, thumb or local into an empty string, so an empty caption or thumb read back by
 * the provider stays null.
 */
package co.calvitro.im.xep;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.StringUtils;

public class FileExtension implements ExtensionElement {
	
	private String url;
	private long size;
	private String name;
	private String local;
	private String caption;
	private String thumburl;
	private int duration;
	
	public FileExtension() {
		}
	
	@Override
	public String getElementName() {
		return "file";
	}

	@Override
	public CharSequence toXML() {
        StringBuilder buf = new StringBuilder();
        
        // This writes "" into the fields themselves, so the getters return "" rather than null
        // after any toXML call.
        if (caption == null) {
        	caption = "";
        }
        
        if (thumburl == null) {
        	this.thumburl = "";
        }
        
        if (local == null) {
        	this.local = "";
        }
        
        buf.append("<").append(getElementName());
        buf.append(" xmlns=\"").append(getNamespace()).append("\" ");
        buf.append("name").append("=\"").append(StringUtils.escapeForXML(name)).append("\" ");
        
        buf.append("url").append("=\"").append(StringUtils.escapeForXML(url)).append("\" ");
        buf.append("size").append("=\"").append(size).append("\" ");
        buf.append("local").append("=\"").append(StringUtils.escapeForXML(local)).append("\" ");
        
        buf.append("caption").append("=\"").append(StringUtils.escapeForXML(caption)).append("\" ");
        buf.append("thumb").append("=\"").append(StringUtils.escapeForXML(thumburl)).append("\" ");
                
        buf.append(" />");	                
        return buf.toString();
	}
	
	@Override
	public String getNamespace() {
		return FileExtensionProvider.NAMESPACE;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setUrl(String _url) {
		this.url = _url;
	}
	
	/**
	 * null leaves size as it was (0 if never set); non-numeric text makes Long.valueOf throw
	 * NumberFormatException.
	 */
	public void setSize(String _size) {
		if (_size != null) {
			this.size = Long.valueOf(_size);
		}
	}
	
	public void setSize(long _size) {
		this.size = _size;
	}
	
	public void setThumbUrl(String _thumburl) {
		// Rejected values keep the earlier thumb URL rather than clearing it.
		if (_thumburl != null && !_thumburl.equals("") && !_thumburl.equals("null")) {
			this.thumburl = _thumburl;
		}
	}
	
	public String getThumbUrl() {
		return thumburl;
	}
	
	public void setDuration(int duration) {
		this.duration = duration;
	}
	
	public void setDuration(String duration) {
		// Unlike setSize(String), there is no null check, so null or non-numeric text throws
		// NumberFormatException.
		this.duration = Integer.valueOf(duration);
	}
	
	public int getDuration() {
		return duration;
	}
	
	public void setLocal(String _local) {
		this.local = _local;
	}
	
	public void setCaption(String _caption) {
		if (_caption !=null && !_caption.equals("") && !_caption.equals("null")) {
			this.caption = _caption;
		}
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getLocal() {
		return this.local;
	}
	
	public String getCaption() {
		return this.caption;
	}

	public String getUrl() {
		return this.url;
	}

	public long getSize() {
		return this.size;
	}

    
    @Override
	public String toString() {
    	return "file_extension:"+name+":"+caption+":"+this.url+":"+this.local+":"+this.size;
    }
	
}
