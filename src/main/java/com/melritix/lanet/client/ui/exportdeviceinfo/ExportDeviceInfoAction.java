package com.melritix.lanet.client.ui.exportdeviceinfo;

import com.melritix.commons.io.CsvWriter;
import com.melritix.commons.util.AsyncCacheLoadException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.util.FileLocationPrompter;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.ui.exportdeviceinfo.ExportDeviceInfoDto;
import com.melritix.lanet.commons.ui.exportdeviceinfo.ExportDeviceInfoField;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Exports devices and their selected interfaces as CSV rows. The first constructor reads live data
 * from the config manager, the config model cache and the user-defined tag store. The second reads
 * the same data from a prebuilt map of DTOs keyed by serial, and shouldUseServices records which
 * source applies. actionPerformed optionally asks for a file and then runs exportData. exportData
 * writes a header row, then for each device one device row followed by one row per selected
 * interface found in its config model. Output goes to the chosen file or to an in-memory buffer,
 * read afterwards with getResultAsFile or getResultAsByteArray.
 */
public class ExportDeviceInfoAction extends AbstractAction {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final FileLocationPrompter.FileType fileType = FileLocationPrompter.FileType.CSV;

    /**
     * Evaluated once when the class is initialized, so every export in the same run shares this
     * timestamp.
     */
    public static String DEFAULT_DEVICE_INFO_FILE_NAME = "LiveAction_DeviceInformation_" + System.currentTimeMillis();
    public static String DEFAULT_FILE_EXT = fileType.getExtension();

    /**
     * Written in place of any field that resolves to null.
     */
    private static final String NO_DATA = "-";

    private final Window parent;
    private final SdfConfigManager configManager;
    private final ConfigModelCache configModelCache;
    private final UserDefinedEntityProperties userProps;
    private final Map<DeviceSerial, ExportDeviceInfoDto> dtos;
    /**
     * True only for the service-backed constructor; writeDevice and writeInterfaceRow branch on it
     * to choose the data source.
     */
    private final boolean shouldUseServices;
    private final boolean writeToFile;
    /**
     * Set by actionPerformed; null when writeToFile is false or the prompt returned no file.
     */
    private File file;
    /**
     * Created only by the in-memory branch of getAppropriateOutputStream, so it is null after a
     * file export.
     */
    private ByteArrayOutputStream baos;

    public ExportDeviceInfoAction(Window parent, SdfConfigManager configManager, ConfigModelCache configModelCache,
                                  UserDefinedEntityProperties userProps, boolean writeToFile) {
        ValidationUtils.checkNull(configManager, "config manager can't be null...");
        ValidationUtils.checkNull(configManager, "monitor model can't be null...");
        ValidationUtils.checkNull(userProps, "user defined entity props can't be null...");

        this.parent = parent;
        this.configManager = configManager;
        this.configModelCache = configModelCache;
        this.userProps = userProps;
        this.writeToFile = writeToFile;
        this.dtos = null;
        this.shouldUseServices = true;
    }

    /**
     * DTO mode: the service fields stay null and are never read, because shouldUseServices is
     * false.
     */
    public ExportDeviceInfoAction(Window parent, Map<DeviceSerial, ExportDeviceInfoDto> dtos, boolean writeToFile) {
        ValidationUtils.checkNull(dtos, "dtos can't be null...");

        this.parent = parent;
        this.configManager = null;
        this.configModelCache = null;
        this.userProps = null;
        this.writeToFile = writeToFile;
        this.dtos = dtos;
        this.shouldUseServices = false;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (writeToFile) {
            FileLocationPrompter flp = new FileLocationPrompter();

            // If the prompt returns null, the export still runs and falls back to the in-memory
            // buffer.
            file = flp.promptGetFileLocation(parent, "Export Data", fileType, null);
        }

        exportData();
    }

    private OutputStream getAppropriateOutputStream() throws FileNotFoundException {

        // Both conditions are needed, so that a requested file export with no chosen file still
        // has somewhere to write.
        if (writeToFile && file != null) {
            return new FileOutputStream(file);
        }

        // Each call replaces the previous buffer, so getResultAsByteArray reflects only the latest
        // in-memory export; 2048 is just the starting capacity, and the buffer grows as needed.
        baos = new ByteArrayOutputStream(2048);

        return baos;
    }

    private void exportData() {
        // The stream is closed even if writing throws; an IOException is shown in an error dialog
        // and logged rather than rethrown.
        try (OutputStream os = getAppropriateOutputStream()) {
            // --- USE CSV API TO EXPORT DATA
            CsvWriter writer = new CsvWriter(os);

            writeOutRoutersTableData(writer);

            // --- CLOSE THE CSV WRITER
            writer.close();
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(parent, "An exception has occurred.\n" + ex, "Export Data", JOptionPane.ERROR_MESSAGE);

            LOGGER.error("Error exporting data.", ex);
        }
    }

    /**
     * Only meaningful after an export that used the in-memory buffer; after a file-only export,
     * baos was never assigned.
     */
    public byte[] getResultAsByteArray() {
        return baos.toByteArray();
    }

    /**
     * Returns null when no file was requested or chosen.
     */
    public File getResultAsFile() {
        return file;
    }

    private void writeOutRoutersTableData(CsvWriter writer) throws IOException {
        // --- WRITE OUT HEADERS

        for (int i = 0; i < ExportDeviceInfoField.values().length; i++) {
            // A failure on one header is logged and the loop moves on to the next header.
            try {
                ExportDeviceInfoField field = ExportDeviceInfoField.values()[i];
                writer.writeField(field.getDisplayName());
            } catch (Exception e) {
                LOGGER.error("Error occurred while trying to write device info headers to csv");
            }
        }
        // Columns follow the enum's declaration order, the same order that device and interface
        // rows use below.
        writer.endRecord();

        // --- WRITE OUT REAL DATA
        Collection<DeviceSerial> serials = shouldUseServices ? configManager.getDeviceSerials() : dtos.keySet();
        for (DeviceSerial serial : serials) {
            // A failure on one device is logged and the remaining devices are still exported; any
            // fields already written for that device stay in the output.
            try {
                writeDevice(serial, writer);
            } catch (Exception e) {
                LOGGER.error("Error occurred while trying to write device info with serial: " + serial, e);
            }
        }
    }

    /**
     * Collects the device info, settings, config model and tags for one serial, writes the device
     * row, and then writes a row for each selected interface in name order.
     */
    private void writeDevice(DeviceSerial serial, CsvWriter writer) throws IOException {
        DeviceInfo deviceInfo = null;
        DeviceSettings deviceSettings = null;
        ConfigModel configModel = null;

        // device information
        Set<EntityTag> label = new HashSet<>();
        Set<EntityTag> inputCapacity = new HashSet<>();
        Set<EntityTag> outputCapacity = new HashSet<>();
        Set<EntityTag> wan = new HashSet<>();
        Set<EntityTag> sp = new HashSet<>();
        Set<EntityTag> site = new HashSet<>();
        Set<EntityTag> tags = new HashSet<>();

        // retrieve the data we need
        if (shouldUseServices) {
            deviceInfo = configManager.getDeviceInfo(serial);
            deviceSettings = configManager.getDeviceSettings(serial);
            try {
                // In service mode, a null model or a cache load failure skips the device entirely,
                // so not even its device row is written.
                configModel = configModelCache.getValue(serial);
                // a config model is needed to proceed, so return here without one

                if (configModel == null) {
                    return;
                }
            } catch (AsyncCacheLoadException e) {
                LOGGER.error("", e);
                return;
            }

            final DeviceEntityId deviceEntityId = new DeviceEntityId(serial);
            final Set<EntityTag> deviceTags = userProps.getTagsForEntityId(deviceEntityId, true);
            // Tag types without a case here are ignored.
            for (EntityTag tag : deviceTags) {
                switch (tag.getType()) {
                    case LABEL:
                        label.add(tag);
                        break;
                    case INPUT_CAPACITY:
                        inputCapacity.add(tag);
                        break;
                    case OUTPUT_CAPACITY:
                        outputCapacity.add(tag);
                        break;
                    case WAN:
                        wan.add(tag);
                        break;
                    case SERVICE_PROVIDER:
                        sp.add(tag);
                        break;
                    case SITE:
                        site.add(tag);
                        break;
                    case STR:
                        tags.add(tag);
                        break;
                }
            }
        } else {
            // DTO mode has no early return for a missing config model: the device row is still
            // written, and the check before each interface row skips that device's interfaces.
            final ExportDeviceInfoDto dto = dtos.get(serial);

            deviceInfo = dto.getDeviceInfo();
            deviceSettings = dto.getDeviceSettings();
            configModel = dto.getConfigModel();

            final Set<EntityTag> deviceTags = dto.getDeviceTags();
            // A null tag set is allowed and simply leaves every tag column set empty.
            if (deviceTags != null) {
                for (EntityTag tag : deviceTags) {
                    switch (tag.getType()) {
                        case LABEL:
                            label.add(tag);
                            break;
                        case INPUT_CAPACITY:
                            inputCapacity.add(tag);
                            break;
                        case OUTPUT_CAPACITY:
                            outputCapacity.add(tag);
                            break;
                        case WAN:
                            wan.add(tag);
                            break;
                        case SERVICE_PROVIDER:
                            sp.add(tag);
                            break;
                        case SITE:
                            site.add(tag);
                            break;
                        case STR:
                            tags.add(tag);
                            break;
                    }
                }
            }
        }

        // write out device info fields
        final int numFields = ExportDeviceInfoField.values().length;
        for (int j = 0; j < numFields; j++) {
            ExportDeviceInfoField field = ExportDeviceInfoField.values()[j];
            // The true flag and the null interface mark this as a device row; interface rows pass
            // false and their Interface instead.
            String s = ExportDeviceInfoField.resolve(field, true, deviceInfo, deviceSettings, null, label, inputCapacity, outputCapacity, wan, site, tags);

            // For example, if resolve has no value for a column, the cell reads "-" rather than
            // being left empty.
            if (s == null) {
                s = NO_DATA;
            }

            writer.writeField(s);
        }

        writer.endRecord();

        // write out the interface rows
        Set<String> selectedInterfaceSet = deviceSettings.getSelectedInterfaceNames();
        List<String> selectedInterfaceNames = new ArrayList<>(selectedInterfaceSet);

        // Natural string order, so "Gi0/1", "Gi0/10" and "Gi0/2" come out in that order rather
        // than in numeric order.
        Collections.sort(selectedInterfaceNames);

        for (String interfaceName : selectedInterfaceNames) {
            // write out interface rows
            try {
                // Selected names the config model does not know are skipped without a row.
                if (configModel != null && configModel.hasInterface(interfaceName)) {
                    Interface interfac = configModel.getInterface(interfaceName);

                    writeInterfaceRow(serial, interfac, writer);
                }
            } catch (Exception e) {
                // A failure on one interface is logged and the next interface is still attempted.
                LOGGER.error("", e);
            }
        }
    }

    /**
     * Writes one row with the same columns as the device row, with the values resolved for a
     * single interface.
     */
    private void writeInterfaceRow(DeviceSerial serial, Interface interfac, CsvWriter writer) throws IOException {
        DeviceInfo deviceInfo = null;
        DeviceSettings deviceSettings = null;
        // interface information
        Set<EntityTag> label = new HashSet<>();
        Set<EntityTag> inputCapacity = new HashSet<>();
        Set<EntityTag> outputCapacity = new HashSet<>();
        Set<EntityTag> wan = new HashSet<>();
        Set<EntityTag> xCon = new HashSet<>();
        Set<EntityTag> sp = new HashSet<>();
        Set<EntityTag> site = new HashSet<>();
        Set<EntityTag> tags = new HashSet<>();

        String interfaceName = interfac.getName();

        // retrieve the data we need
        if (shouldUseServices) {
            // In service mode these are fetched again for every interface row.
            deviceInfo = configManager.getDeviceInfo(serial);
            deviceSettings = configManager.getDeviceSettings(serial);

            InterfaceEntityId interfaceEntityId = new InterfaceEntityId(serial, interfaceName);
            // Interface tags are keyed by the pair of device serial and interface name.
            Set<EntityTag> interfaceTags = userProps.getTagsForEntityId(interfaceEntityId, false);
            for (EntityTag tag : interfaceTags) {
                switch (tag.getType()) {
                    case LABEL:
                        label.add(tag);
                        break;
                    case INPUT_CAPACITY:
                        inputCapacity.add(tag);
                        break;
                    case OUTPUT_CAPACITY:
                        outputCapacity.add(tag);
                        break;
                    case WAN:
                        wan.add(tag);
                        break;
                    case SERVICE_PROVIDER:
                        sp.add(tag);
                        break;
                    case SITE:
                        site.add(tag);
                        break;
                    case STR:
                        tags.add(tag);
                        break;
                    case XCON:
                        xCon.add(tag);
                        break;
                }
            }
        } else {
            final ExportDeviceInfoDto dto = dtos.get(serial);

            deviceInfo = dto.getDeviceInfo();
            deviceSettings = dto.getDeviceSettings();

            final Map<String, Set<EntityTag>> allTags = dto.getInterfaceToTags();
            // Tags are looked up by the interface's name, the same name used to find it in the
            // config model.
            final Set<EntityTag> interfaceTags = allTags.get(interfaceName);

            for (EntityTag tag : interfaceTags) {
                switch (tag.getType()) {
                    case LABEL:
                        label.add(tag);
                        break;
                    case INPUT_CAPACITY:
                        inputCapacity.add(tag);
                        break;
                    case OUTPUT_CAPACITY:
                        outputCapacity.add(tag);
                        break;
                    case WAN:
                        wan.add(tag);
                        break;
                    case SERVICE_PROVIDER:
                        sp.add(tag);
                        break;
                    case SITE:
                        site.add(tag);
                        break;
                    case STR:
                        tags.add(tag);
                        break;
                    case XCON:
                        xCon.add(tag);
                        break;
                }
            }
        }

        // write out fields
        final int numFields = ExportDeviceInfoField.values().length;
        for (int j = 0; j < numFields; j++) {
            ExportDeviceInfoField param = ExportDeviceInfoField.values()[j];
            // Same column order as the header row, so each interface value lines up under its
            // header.
            String s = ExportDeviceInfoField.resolve(param, false, deviceInfo, deviceSettings, interfac, label, inputCapacity, outputCapacity, wan, site, tags);

            if (s == null) {
                s = NO_DATA;
            }

            writer.writeField(s);
        }

        writer.endRecord();
    }

    /**
     * The html wrapper makes Swing render the tooltip text as HTML.
     */
    public static String getExportedDataDeviceInfoTooltip() {
        StringBuffer sb = new StringBuffer();

        sb.append("<html>");
        sb.append("Device serial, name, interfaces, device capabilities...");
        sb.append("</html>");

        return sb.toString();
    }

}
