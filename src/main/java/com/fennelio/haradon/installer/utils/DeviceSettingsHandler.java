/*
 * SAX handler that turns the device-settings XML into a flat list of DeviceModel entries, one per
 * manufacturer element and one per model element. Each entry holds the texture flags whose tags
 * arrive while it is open. State carries across callbacks: the manufacturer name is copied into
 * every model entry that follows, and currentDevice is the entry that texture tags mark.
 */
package com.fennelio.haradon.installer.utils;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DeviceSettingsHandler extends DefaultHandler {

    private ArrayList<DeviceModel> deviceList = new ArrayList<DeviceModel>();

    private String currentManufacturer, currentModel;
    private DeviceModel currentDevice;

    public ArrayList<DeviceModel> getDeviceList()
    {
        return deviceList;
    }

    @Override
    public void startElement(String uri, String localName, String tag, Attributes attributes)
            throws SAXException {

        if (tag.equalsIgnoreCase("manufacturer")) {
            currentManufacturer = attributes.getValue("name");
            // A manufacturer entry always has an empty model, which DeviceConfig treats as the
            // manufacturer-wide fallback.
            currentModel = "";

            currentDevice = new DeviceModel();
            currentDevice.setManufacturer(currentManufacturer);
            currentDevice.setModel("");
        }
        else if (tag.equalsIgnoreCase("model")) {
            currentModel = attributes.getValue("name");

            // Starting a model adds the manufacturer entry still open, then replaces it, so texture
            // tags that follow apply to the model.
            if (currentDevice != null) deviceList.add(currentDevice);
            currentDevice = new DeviceModel();
            currentDevice.setManufacturer(currentManufacturer);
            currentDevice.setModel(currentModel);
        }
        else if (tag.equalsIgnoreCase("pvrt_textures")) {
            // Texture tags only ever set flags to true; a tag that arrives while no entry is open
            // is ignored.
            if (currentDevice != null) currentDevice.setPvrtTextures(true);
        }
        else if (tag.equalsIgnoreCase("atc_textures")) {
            if (currentDevice != null) currentDevice.setAtcTextures(true);
        }
        else if (tag.equalsIgnoreCase("dxt_textures")) {
            if (currentDevice != null) currentDevice.setDxtTextures(true);
        }
    }

    @Override
    public void endElement(String uri, String localName, String tag) throws SAXException {
        if (tag.equalsIgnoreCase("manufacturer") || tag.equalsIgnoreCase("model")) {
            if (currentDevice != null) {
                deviceList.add(currentDevice);
                // Nulling keeps the manufacturer's closing tag from adding its entry a second time
                // after a model start already added it. Trace: manufacturer, atc, model, dxt,
                // /model, /manufacturer stores the manufacturer entry with ATC, then the model
                // entry with DXT only. Texture tags between a model's end and its manufacturer's
                // end find no open entry.
                currentDevice = null;
            }
        }
    }
}
