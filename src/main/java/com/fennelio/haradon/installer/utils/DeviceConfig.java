/*
 * Parses the raw gi_settings XML resource once, at construction, into DeviceModel entries, then
 * answers whether a manufacturer and model support ATC or DXT textures. Both lookups use the same
 * three-step fallback: an exact manufacturer and non-empty model match, then a manufacturer-only
 * entry with an empty model, then the last entry whose manufacturer is "default", and otherwise
 * false. For example, an unlisted model from a listed manufacturer takes that manufacturer's
 * flags.
 */
package com.fennelio.haradon.installer.utils;

import android.content.Context;

import com.fennelio.haradon.R;

import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class DeviceConfig {

    private ArrayList<DeviceModel> deviceList = new ArrayList<DeviceModel>();

    public DeviceConfig(Context context)
    {
        try {
            // Get parser and handler objects
            SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            DeviceSettingsHandler handler = new DeviceSettingsHandler();
            // Start parsing
            parser.parse(new InputSource(context.getResources().openRawResource(R.raw.gi_settings)), handler);
            // The list is assigned only after parsing succeeds, so on any parse failure it stays
            // empty and every lookup returns false.
            deviceList = handler.getDeviceList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isATC(String manufacturer, String model)
    {
        // Check for defined model
        manufacturer = manufacturer == null ? "" : manufacturer.toLowerCase();
        // A null manufacturer or model becomes an empty string, so a null model can never pass the
        // first loop's non-empty check.
        model = model == null ? "" : model.toLowerCase();

        // The first match in list order wins; the isEmpty check keeps manufacturer-only entries
        // out of this exact-model pass.
        for (DeviceModel device : deviceList)
            if (device.getManufacturer().equalsIgnoreCase(manufacturer) &&
                    device.getModel().equalsIgnoreCase(model) && !device.getModel().isEmpty())
                return device.isAtcTextures();

        // Check for defined manufacturer
        for (DeviceModel device : deviceList)
            if (device.getManufacturer().equalsIgnoreCase(manufacturer) && device.getModel().isEmpty())
                return device.isAtcTextures();

        // Check for default entry
        boolean atc_textures = false;
        // Unlike the earlier loops this one does not stop at a match, so with several default
        // entries the last one decides.
        for (DeviceModel device : deviceList)
            if (device.getManufacturer().equalsIgnoreCase("default"))
                atc_textures = device.isAtcTextures();

        return atc_textures;
    }

    /**
     * Same fallback as isATC, but reads the DXT flag instead.
     */
    public boolean isDXT(String manufacturer, String model)
    {
        // Check for defined model
        manufacturer = manufacturer == null ? "" : manufacturer.toLowerCase();
        model = model == null ? "" : model.toLowerCase();

        for (DeviceModel device : deviceList)
            if (device.getManufacturer().equalsIgnoreCase(manufacturer) &&
                    device.getModel().equalsIgnoreCase(model) && !device.getModel().isEmpty())
                return device.isDxtTextures();

        // Check for defined manufacturer
        for (DeviceModel device : deviceList)
            if (device.getManufacturer().equalsIgnoreCase(manufacturer) && device.getModel().isEmpty())
                return device.isDxtTextures();

        // Check for default entry
        boolean dxt_textures = false;
        for (DeviceModel device : deviceList)
            if (device.getManufacturer().equalsIgnoreCase("default"))
                dxt_textures = device.isDxtTextures();

        return dxt_textures;
    }
}
