package de.galvirix.ssdp;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Describes an SSDP service and its capabilities, for programmatic identification of a service.
 * For easy manual identification, see the getter for human-friendly description
 * details.
 *
 */
public class ServiceDescription {

	private final Document _xmlDocument;
	// The baseURL (the URLBase tag value or the URL the description was fetched from)
	private final URL _baseURL;

	// Device information (see UPnP Device Architecture 1.1 specification)
	private final String _friendlyName, _serialNumber, _modelName, _modelDescription, _modelNumber;
	private final URL _modelURL;
	private final String _manufacturer;
	private final URL _manufacturerURL;
	private URL _bestIconURL;
	
	private Date _lastFetched;
	
	/**
	 * Missing tags become empty strings and missing URL tags become null. A malformed URLBase or
	 * link fails the whole description with SAXException.
	 */
	ServiceDescription(Document xmlDescription, URL descriptionURL) throws SAXException {
		_xmlDocument = xmlDescription;
		_lastFetched = new Date();
		Element doc = xmlDescription.getDocumentElement();
		
		// Extract URLBase
		String tmp;
		tmp = getTagValue(doc, "URLBase");
		// An empty URLBase falls back to the URL the description was fetched from.
		if (tmp == null || tmp.length() == 0)
			_baseURL = descriptionURL;
		else {
			try {
				_baseURL = new URL(tmp);
			} catch (MalformedURLException e) {
				throw new SAXException("Cannot parse " + tmp + " as URL!");
			}
		}
		
		// Extract device (meta) information (see sec. 2.3 UPnP Device Architecture 1.1 spec)
		Element deviceRoot = getTag(doc, "device");
		_friendlyName = getTagValue(deviceRoot, "friendlyName");
		_serialNumber = getTagValue(deviceRoot, "serialNumber");

		_modelName = getTagValue(deviceRoot, "modelName");
		_modelDescription = getTagValue(deviceRoot, "modelDescription");
		_modelNumber = getTagValue(deviceRoot, "modelNumber");
		String modelURL = getTagValue(deviceRoot, "modelURL");
		_modelURL = combineURLs(_baseURL, modelURL);
		
		_manufacturer = getTagValue(deviceRoot, "manufacturer");
		String manufacturerURL = getTagValue(deviceRoot, "manufacturerURL");
		_manufacturerURL = combineURLs(_baseURL, manufacturerURL);
		
		// This searches the whole document, so the first iconList in document order is used, even
		// one outside the first device element.
		Element iconList = getTag(doc, "iconList");
		if (iconList != null)
			_bestIconURL = findBestIconURL(iconList, _baseURL);
	}
	
	public static Element getTag(Element rootElement, String localName) {
		// This matches descendants at any depth and returns the first in document order. For
		// "device" that is the outermost device before any nested ones.
		NodeList nl = rootElement.getElementsByTagName(localName);
		if (nl.getLength() > 0)
			return (Element) nl.item(0);
		return null;
	}
	public static String getTagValue(Element rootElement, String tagName) {
		Element tag = getTag(rootElement, tagName);
		// An absent tag yields an empty string, never null, so callers cannot tell an absent tag
		// from an empty one.
		return tag != null ? tag.getTextContent() : "";
	}

	private static URL combineURLs(URL base, String addon) throws SAXException {
		// Absent or empty relative parts give null rather than the base URL itself.
		if (base == null || addon == null || addon.length() == 0)
			return null;

		try {
			return new URL(base, addon);
		} catch (MalformedURLException e) {
			throw new SAXException("Cannot combine " + base + " + " + addon + " to a valid URL!");
		}
	}
	// UPnP Device Architecture 1.1 spec icon metadata tags
	private static URL findBestIconURL(Element iconList, URL descriptionURL) throws SAXException {
		String bestURL = null;
		int bestDepth = 0, bestArea = 0;
		String bestJpegURL = null;
		int bestJpegDepth = 0, bestJpegArea = 0;

		NodeList icons = iconList.getElementsByTagName("icon");
		if (icons == null)
			return null;
		// The loop runs until item(i) returns null, which is the end of the list.
		for (int i=0; icons.item(i)!=null; i++) {
			Element icon = (Element)icons.item(i);
			String url = getTagValue(icon, "url");
			String mimetype = getTagValue(icon, "mimetype");
			
			// An icon with a missing or non-numeric width, height or depth is skipped, because ""
			// fails parseInt.
			String widthStr = getTagValue(icon, "width");
			String heightStr = getTagValue(icon, "height");
			String depthStr = getTagValue(icon, "depth");
			int width, height, depth;
			try {
				depth = Integer.parseInt(depthStr);
				width = Integer.parseInt(widthStr);
				height = Integer.parseInt(heightStr);
			} catch (NumberFormatException e) {
				continue;
			}
			int area = width * height;
			
			// Determine "better" icons. Better means more depth or more pixels.
			// Priority: PNG > JPEG. Don't save other mime types.
			if (mimetype.equals("image/png")) {
				// A newer icon wins if either its depth or its area is larger, so the result
				// depends on order. For example, depth 24 and area 2304 is replaced by depth 8 and
				// area 14400, and that one is then replaced by depth 32 and area 1024.
				if (depth>bestDepth || area>bestArea) {
					bestDepth = depth;
					bestArea = area;
					bestURL = url;
				}
			} else if (mimetype.equals("image/jpeg")) {
				if (depth>bestJpegDepth || area>bestJpegArea) {
					bestJpegDepth = depth;
					bestJpegArea = area;
					bestJpegURL = url;
				}
			}
		}

		// Any PNG beats every JPEG. Other mime types are never chosen, and with none left the
		// result is null.
		return combineURLs(descriptionURL, bestURL != null ? bestURL : bestJpegURL);
	}
	
	/**
	 * Returns the date when the service description was last fetched.
	 */
	public Date getLastFetchDate() {
		return _lastFetched;
	}
	
	/**
	 * Returns the friendly name of the service. This name is quite helpful in 
	 * displaying the service to user's.
	 * @return friendly name
	 */
	public String getFriendlyName() {
		return _friendlyName;
	}
	
	/**
	 * Returns the service's serial number.  See {@link #getModelNumber()}
	 * for a discussion of the difference between a serial number and a
	 * model number.
	 * @return Service serial number
	 */
	public String getSerialNumber() {
		return _serialNumber;
	}
	
	/**
	 * Returns the service's model name if provided in the service 
	 * description XML.  If no model name is provided, returns an empty
	 * String, which should be taken to mean that the model name is unknown or 
	 * undefined for the service.
	 * @return Service model name
	 */
	public String getModelName() {
		return _modelName;
	}
	
	/**
	 * Returns the model description if provided in the service description.
	 * @return Model description
	 */
	public String getModelDescription() {
		return _modelDescription;
	}
	
	/**
	 * Returns the service's model number.  The model number is an unique
	 * identifier generally assigned by the manufacturer, and denotes a
	 * specific version of a given model of a service.  If no model number 
	 * is provided in the service description, this method will return
	 * an empty String, which should be taken to mean that the model number
	 * is either unknown or undefined.
	 * @return Model number
	 */
	public String getModelNumber() {
		return _modelNumber;
	}
	
	/**
	 * Returns the service's model URL if provided.  If no model URL is 
	 * provided, a null value will be returned.  This information is
	 * generally meant to be displayed to the user for identification 
	 * and/or product information purposes.
	 * @return Model URL
	 */
	public URL getModelURL() {
		return _modelURL;
	}
	
	/**
	 * Returns the service's manufacturer name.  The friendly manufacturer
	 * name is quite helpful for programmatic identification.  An empty
	 * String is returned if no manufacturer name is provided.
	 * @return Manufacturer name
	 */
	public String getManufacturer() {
		return _manufacturer;
	}
	
	/**
	 * Returns the manufacturer's URL if provided.  If no manufacturer URL
	 * is provided in the service description, this method will 
	 * return <b>null</b>.
	 * @return Manufacturer URL
	 */
	public URL getManufactururURL() {
		return _manufacturerURL;
	}
	
	public URL getBestIconURL() {
		return _bestIconURL;
	}

	/**
	 * Returns the base URL for this service. Determined in order of precedence: explicit URLBase tag value or the URL the description was fetched from.
	 */
	public URL getBaseURL() {
		return _baseURL;
	}
	
	/**
	 * Returns the raw XML service description document for the service.
	 */
	public Document getRawXMLDescription() {
		return _xmlDocument;
	}
	
	/**
	 * Returns a string suitable for display to the user for service 
	 * identification purposes, listing name, description, model, number
	 * and manufacturer.
	 * @return user readable string
	 */
	@Override
	public String toString() {
		return  "<SSDPServiceDescription Name: " + _friendlyName + 
				", Description: " + _modelDescription + 
				", Model: " + _modelName + 
				", Number: " + _modelNumber + 
				", Manufacturer: " + _manufacturer + 
				">";
	}
	
}
