package com.pelviza.device.core.model;

import com.pelviza.device.core.CWCFinder;
import com.pelviza.device.core.DeviceException;
import com.pelviza.device.core.model.ports.CWCPortManager;
import com.pelviza.device.core.model.ports.ICWCPort;
import com.pelviza.device.core.model.ports.MCIPort;
import com.pelviza.workbench.mci.MCIPlugin;
import com.pelviza.workbench.mci.core.MCISession;
import com.pelviza.workbench.rci.groups.AbstractRCICommandGroup;
import com.pelviza.workbench.rci.model.DiaDevice;
import com.pelviza.workbench.rci.model.MeshElement;
import com.pelviza.workbench.x3.core.X3DataRouter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * This class represents a device accessed through MCI, it contains all the information related to it.
 * This class implements the IDevice interface.
 * <p>
 *
 * This class extends CWCDevice.
 * </p>
 */
public class MCIDevice extends CWCDevice implements IDevice {

  /**
   * Device class constructor.
   *
   * @param comPort
   *          - the device com port.
   * @param deviceType
   *          - the device type.
   */
  public MCIDevice(String comPort, String deviceType) {
    // The type is assigned after super(...) so it replaces whatever the superclass constructor
    // set. All four constructors assign the same value and must be kept in step if it changes.
    super(comPort, deviceType);
    type = MCI_DEVICE_TYPE;
  }

  /**
   * Device class constructor.
   *
   * @param comPort
   *          - the device com port.
   * @param deviceType
   *          - the device type.
   * @param firmware
   *          - the device firmware version.
   */
  public MCIDevice(String comPort, String deviceType, String firmware) {
    super(comPort, deviceType, firmware);
    type = MCI_DEVICE_TYPE;
  }

  /**
   * Device class constructor.
   *
   * @param mciPort
   *          - the device MCI port.
   * @param deviceType
   *          - the device type.
   */
  public MCIDevice(MCIPort mciPort, String deviceType) {
    super(mciPort, deviceType);
    type = MCI_DEVICE_TYPE;
  }

  /**
   * Device class constructor.
   *
   * @param mciPort
   *          - the device MCI port.
   * @param deviceType
   *          - the device type.
   * @param firmware
   *          - the device firmware version.
   */
  public MCIDevice(MCIPort mciPort, String deviceType, String firmware) {
    super(mciPort, deviceType, firmware);
    type = MCI_DEVICE_TYPE;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.pelviza.device.core.model.CWCDevice#getCWCPort(java.lang.String)
   */
  @Override
  public ICWCPort getCWCPort(String comPort) {
    // The port is looked up by the given name, not by this device's own comPort field.
    return CWCPortManager.getMCIPort(comPort, null);
  }

  /**
   * Returns the MCI port of this device.
   *
   * @return The MCI port.
   */
  private MCIPort getMCIPort() {
    // The port is resolved through CWCPortManager on every call rather than cached, so each
    // operation sees the port currently registered for comPort.
    return CWCPortManager.getMCIPort(comPort, null);
  }

  /**
   * Returns the MCI session where this device is connected.
   *
   * @return The MCI session that has connected to this device, or null if
   *         there is no MCI port.
   */
  private MCISession getMCISession() throws DeviceException {
    // A com port with no registered MCI port yields a null session instead of an exception.
    // Callers decide how to treat that.
    MCIPort port = getMCIPort();
    if (port == null)
      return null;
    return port.getMCISession();
  }

  /**
   * Returns the MCI device of this device object.
   *
   * @return The MCI device of this device object.
   */
  private com.pelviza.workbench.mci.core.MCIDevice getMCIDevice() throws DeviceException {
    // The session may be null here when no MCI port exists. validateConnection is the only caller
    // that checks the returned device for null.
    return MCIPlugin.getMCIDevicesManager().getMCIDevice(getMCISession());
  }

  /**
   * Disconnects this device from Workbench if possible, that is, if it is not
   * being used by other application or if it is not explicitly connected by the
   * user.
   */
  private void disconnectIfPossible() {
    // If there is no port, there is nothing to release.
    MCIPort port = getMCIPort();
    if (port == null)
      return;

    try {
      // Wait a little before disconnecting.
      Thread.sleep(100);
    } catch(InterruptedException e) {}
    // Every device operation below calls this after its request and before checking the result.
    // The port is therefore offered for release whether the request succeeded or not, and the
    // error text is read afterwards from the MCI device object.
    port.disconnectIfPossible();
  }

  /*
   * (non-Javadoc)
   *
   * @see com.pelviza.device.core.model.AbstractDevice#getComPort()
   */
  @Override
  public String getComPort() {
    return comPort;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.pelviza.device.core.model.AbstractDevice#getSerialConfiguration()
   */
  @Override
  public String getSerialConfiguration() {
    // A failure to reach the session is treated like having no session. The settings then come
    // from CWCFinder for the com port instead of from the live session.
    MCISession session = null;
    try {
      session = getMCISession();
    } catch(DeviceException e) {}
    if (session == null)
      return CWCFinder.getConnectionParams(getComPort()).toString();
    return session.getSerialConfiguration();
  }

  /*
   * (non-Javadoc)
   *
   * @see com.pelviza.device.core.model.AbstractDevice#getDeviceInfo()
   */
  @Override
  public String getDeviceInfo() {
    // For an MCI device the com port name is the whole of the device information shown.
    return getComPort();
  }

  /*
   * (non-Javadoc)
   *
   * @see com.pelviza.device.core.model.IDevice#supportsDebug()
   */
  @Override
  public boolean supportsDebug() {
    return true;
  }

  /**
   * Compares this MCIDevice to the specified object.  The result is
   * {@code true} if and only if the superclass considers them equal and the
   * argument is an {@code MCIDevice} object that has the same device type and
   * com port, and {@code false} otherwise.
   *
   * @param obj The object to compare this MCIDevice against.
   *
   * @return {@code true} if the given object represents an MCIDevice
   *         equivalent to this MCIDevice, {@code false} otherwise.
   */
  @Override
  public boolean equals(Object obj) {
    // The superclass check runs first. The com port and type checks below can only narrow the
    // result, never widen it.
    boolean sameSuper = super.equals(obj);
    if (!sameSuper)
      return false;

    if (!(obj instanceof MCIDevice))
      return false;

    MCIDevice device = (MCIDevice)obj;
    if (!device.getComPort().equals(getComPort()))
      return false;

    boolean sameType;
    try {
      // force is false, so both sides compare their cached type without querying the device. The
      // timeout of 3 has no effect in that case. A DeviceException still counts as "not equal"
      // rather than propagating out of equals.
      sameType = areEquals(device.getDeviceType(false, 3), getDeviceType(false, 3));
    } catch(DeviceException e) {
      return false;
    }
    return sameType;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.pelviza.device.core.model.IDevice#getDeviceState(int)
   */
  @Override
  public Hashtable<String, AbstractRCICommandGroup> getDeviceState(int timeout) throws DeviceException {
    com.pelviza.workbench.mci.core.MCIDevice mciDevice = getMCIDevice();
    // The request runs with the caller's timeout. A null result means failure, and the MCI
    // device's error message becomes the exception text. Most methods below follow this same call,
    // release, check sequence.
    Hashtable<String, AbstractRCICommandGroup> deviceState = mciDevice.getDeviceState(timeout);
    disconnectIfPossible();
    if (deviceState == null)
      throw new DeviceException(buildErrorMessage(mciDevice.getErrorMessage()));
    return deviceState;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.pelviza.device.core.model.IDevice#getDeviceStateString(int)
   */
  @Override
  public String getDeviceStateString(int timeout) throws DeviceException {
    com.pelviza.workbench.mci.core.MCIDevice mciDevice = getMCIDevice();
    String deviceState = mciDevice.getDeviceStateString(timeout);
    disconnectIfPossible();
    if (deviceState == null)
      throw new DeviceException(buildErrorMessage(mciDevice.getErrorMessage()));
    return deviceState;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.pelviza.device.core.model.IDevice#getDeviceSettings(int)
   */
  @Override
  public Hashtable<String, AbstractRCICommandGroup> getDeviceSettings(int timeout) throws DeviceException {
    com.pelviza.workbench.mci.core.MCIDevice mciDevice = getMCIDevice();
    Hashtable<String, AbstractRCICommandGroup> deviceSettings = mciDevice.getDeviceSettings(timeout);
    disconnectIfPossible();
    if (deviceSettings == null)
      throw new DeviceException(buildErrorMessage(mciDevice.getErrorMessage()));
    return deviceSettings;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.pelviza.device.core.model.IDevice#getDeviceSettingsString(int)
   */
  @Override
  public String getDeviceSettingsString(int timeout) throws DeviceException {
    com.pelviza.workbench.mci.core.MCIDevice mciDevice = getMCIDevice();
    String deviceSettings = mciDevice.getDeviceSettingsString(timeout);
    disconnectIfPossible();
    if (deviceSettings == null)
      throw new DeviceException(buildErrorMessage(mciDevice.getErrorMessage()));
    return deviceSettings;
  }

  /**
   * Returns the device information command groups of this device.
   *
   * @exception DeviceException
   *                - if there was an error retrieving the device information.
   */
  /*
   * (non-Javadoc)
   *
   * @see com.pelviza.device.core.model.IDevice#getDeviceInfoRequest(int)
   */
  @Override
  public Hashtable<String, AbstractRCICommandGroup> getDeviceInfoRequest(int timeout) throws DeviceException {
    com.pelviza.workbench.mci.core.MCIDevice mciDevice = getMCIDevice();
    Hashtable<String, AbstractRCICommandGroup> devInfoRequest = mciDevice.getDeviceInfoRequest(timeout);
    disconnectIfPossible();
    if (devInfoRequest == null)
      throw new DeviceException(buildErrorMessage(mciDevice.getErrorMessage()));
    return devInfoRequest;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.pelviza.device.core.model.IDevice#isPythonAutostartEnabled(int, int)
   */
  @Override
  public String isPythonAutostartEnabled(int index, int timeout) throws DeviceException {
    com.pelviza.workbench.mci.core.MCIDevice mciDevice = getMCIDevice();
    String returnedString = mciDevice.getPythonAutostartEnabled(index, timeout);
    disconnectIfPossible();
    if (returnedString == null)
      throw new DeviceException(buildErrorMessage(mciDevice.getErrorMessage()));
    return returnedString;
  }

  /*
  * (non-Javadoc)
  *
  * @see com.pelviza.device.core.model.IDevice#enableAutostartPythonScript(int, boolean, int)
  */
  @Override
  public boolean enableAutostartPythonScript(int index, boolean enable, int timeout) throws DeviceException {
    com.pelviza.workbench.mci.core.MCIDevice mciDevice = getMCIDevice();
    // Boolean operations such as this one throw on false. A normal return therefore always returns
    // true.
    boolean result = mciDevice.enableAutostartPythonScript(index, enable, timeout);
    disconnectIfPossible();
    if (!result)
      throw new DeviceException(buildErrorMessage(mciDevice.getErrorMessage()));
    return result;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.pelviza.device.core.model.IDevice#getPythonAutostartCommand(int, int)
   */
  @Override
  public String getPythonAutostartCommand(int index, int timeout) throws DeviceException {
    com.pelviza.workbench.mci.core.MCIDevice mciDevice = getMCIDevice();
    String returnedCommand = mciDevice.getPythonAutostartCommand(index, timeout);
    disconnectIfPossible();
    if (returnedCommand == null)
      throw new DeviceException(buildErrorMessage(mciDevice.getErrorMessage()));
    return returnedCommand;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.pelviza.device.core.model.IDevice#setAutoStartScript(int, boolean,
   *      java.lang.String, java.lang.String, int)
   */
  @Override
  public boolean setAutoStartScript(int index, boolean enable, String command, String onExit, int timeout) throws DeviceException {
    com.pelviza.workbench.mci.core.MCIDevice mciDevice = getMCIDevice();
    boolean result = mciDevice.setPythonAutostartCommand(index, enable, command, onExit, timeout);
    disconnectIfPossible();
    if (!result)
      throw new DeviceException(buildErrorMessage(mciDevice.getErrorMessage()));
    return result;
  }

  /**
   * Builds and returns a configuration of iDigi of this device
   * @exception DeviceException
   *                - if there was an error retrieving the device
   *                configuration.
   */
  /*
   * (non-Javadoc)
   *
   * @see com.pelviza.device.core.model.IDevice#getiDigiConfiguration(int)
   */
  @Override
  public Hashtable<String, AbstractRCICommandGroup> getiDigiConfiguration(int timeout) throws DeviceException {
    com.pelviza.workbench.mci.core.MCIDevice mciDevice = getMCIDevice();
    Hashtable<String, AbstractRCICommandGroup> iDigiConfig = mciDevice.getiDigiConfiguration(timeout);
    disconnectIfPossible();
    if (iDigiConfig == null)
      throw new DeviceException(buildErrorMessage(mciDevice.getErrorMessage()));
    return iDigiConfig;
  }

  /**
   * Builds and returns a configuration of network of this device
   * configuration structure.
   *
   * @exception DeviceException
   *                - if there was an error retrieving the device
   *                configuration.
   */
  /*
   * (non-Javadoc)
   *
   * @see com.pelviza.device.core.model.IDevice#getNetworkConfiguration(int)
   */
  @Override
  public Hashtable<String, AbstractRCICommandGroup> getNetworkConfiguration(int timeout) throws DeviceException {
    com.pelviza.workbench.mci.core.MCIDevice mciDevice = getMCIDevice();
    Hashtable<String, AbstractRCICommandGroup> networkConfig = mciDevice.getNetworkConfiguration(timeout);
    disconnectIfPossible();
    if (networkConfig == null)
      throw new DeviceException(buildErrorMessage(mciDevice.getErrorMessage()));
    return networkConfig;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.pelviza.device.core.model.IDevice#setiDigiConfiguration(boolean,
   *      java.lang.String, java.lang.String, int, int, int)
   */
  @Override
  public boolean setiDigiConfiguration(boolean enabled, String server, String connectionType, int reconnectTimeout, int index, int timeout) throws DeviceException {
    com.pelviza.workbench.mci.core.MCIDevice mciDevice = getMCIDevice();
    boolean result = mciDevice.setiDigiConfiguration(enabled, server, connectionType, reconnectTimeout, index, timeout);
    disconnectIfPossible();
    if (!result)
      throw new DeviceException(buildErrorMessage(mciDevice.getErrorMessage()));
    return result;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.pelviza.device.core.model.IDevice#setNetworkConfiguration(boolean,
   *      java.lang.String, java.lang.String, java.lang.String, int)
   */
  @Override
  public boolean setNetworkConfiguration(boolean dhcpEnabled, String ip, String subnetMask, String gatewayIp, int timeout) throws DeviceException {
    com.pelviza.workbench.mci.core.MCIDevice mciDevice = getMCIDevice();
    boolean result = mciDevice.setNetworkConfiguration(dhcpEnabled, ip, subnetMask, gatewayIp, timeout);
    disconnectIfPossible();
    if (!result)
      throw new DeviceException(buildErrorMessage(mciDevice.getErrorMessage()));
    return result;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.pelviza.device.core.model.IDevice#validateConnection(int)
   */
  @Override
  public boolean validateConnection(int timeout) throws DeviceException {
    com.pelviza.workbench.mci.core.MCIDevice mciDevice = getMCIDevice();
    // Only here does a missing MCI device give false instead of an exception.
    if (mciDevice == null)
      return false;
    boolean connected = mciDevice.isConnected();
    if (connected) {
      // The version probe uses a fixed timeout of 5, not the caller's timeout. A null version
      // means the MCI link is not answering even though it reports itself as connected.
      String mciVersion = mciDevice.getMCIVersion(5);
      connected = mciVersion != null;
    }

    // Recovery path. The AT&MCI? command is re-sent over the raw data router, then the MCI
    // connection is closed and the version is queried again.
    if (!connected) {
      // Go through the port the device is connected to and re-send the
      // AT&MCI? command.
      X3DataRouter router = getMCIPort().getDataRouter();
      // If the router cannot connect, the AT command is skipped, but the close-and-retry below
      // still runs.
      if (router.connect(false)) {
        // No reply to the AT command ends validation with false rather than an exception.
        String mciResponse = router.sendRAWATCommand("AT&MCI?", true);
        if (mciResponse == null) {
          disconnectIfPossible();
          return false;
        }
      }

      // Close the current MCI connection and query the version again.
      mciDevice.closeConnection(true);

      // This second probe decides the result. If it also returns null, the method throws with the
      // MCI device's error message.
      String mciVersion = mciDevice.getMCIVersion(5);
      connected = mciVersion != null;
    }

    disconnectIfPossible();
    if (!connected)
      throw new DeviceException(buildErrorMessage(mciDevice.getErrorMessage()));
    // Returns true on every path that gets this far. Failure after the recovery attempt is
    // reported by exception, not by false.
    return true;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.pelviza.device.core.model.IDevice#getDeviceType(boolean, int)
   */
  @Override
  public String getDeviceType(boolean force, int timeout) throws DeviceException {
    // Without force, the cached type is returned with no device access and no disconnect. equals
    // relies on this to stay free of I/O.
    if (!force)
      return deviceType;

    com.pelviza.workbench.mci.core.MCIDevice mciDevice = getMCIDevice();
    // A forced query stores the device's answer in the cached field before the null check.
    deviceType = mciDevice.getDeviceType(timeout);
    disconnectIfPossible();
    if (deviceType == null)
      throw new DeviceException(buildErrorMessage(mciDevice.getErrorMessage()));
    return deviceType;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.pelviza.device.core.model.IDevice#restoreFactoryDefaults(int)
   */
  @Override
  public boolean restoreFactoryDefaults(int timeout) throws DeviceException {
    com.pelviza.workbench.mci.core.MCIDevice mciDevice = getMCIDevice();
    // Factory defaults are restored by resetting the device's persistent objects.
    boolean restored = mciDevice.resetPersistentObjects(timeout);
    disconnectIfPossible();
    if (!restored)
      throw new DeviceException(buildErrorMessage(mciDevice.getErrorMessage()));
    return restored;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.pelviza.device.core.model.IDevice#reboot(int)
   */
  @Override
  public boolean reboot(int timeout) throws DeviceException {
    com.pelviza.workbench.mci.core.MCIDevice mciDevice = getMCIDevice();
    boolean rebooted = mciDevice.reboot(timeout);
    disconnectIfPossible();
    if (!rebooted)
      throw new DeviceException(buildErrorMessage(mciDevice.getErrorMessage()));
    return rebooted;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.pelviza.device.core.model.IDevice#executePythonScript(java.lang.String, java.lang.String[], boolean, int)
   */
  @Override
  public boolean executePythonScript(String scriptPath, String[] args, boolean auto, int timeout) throws DeviceException {
    com.pelviza.workbench.mci.core.MCIDevice mciDevice = getMCIDevice();
    // Unlike the other operations, a false result is returned to the caller as is. No exception is
    // built from the error message, so callers must check the boolean.
    boolean result = mciDevice.executePythonScript(scriptPath, args, auto, timeout);
    disconnectIfPossible();
    return result;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.pelviza.device.core.model.IDevice#discoverXBeeDevices(java.lang.String, java.lang.String, java.lang.String, int)
   */
  @Override
  public ArrayList<MeshElement> discoverXBeeDevices(String start, String size, String option, int timeout) throws DeviceException {
    com.pelviza.workbench.mci.core.MCIDevice mciDevice = getMCIDevice();
    ArrayList<MeshElement> devices = mciDevice.getXBeeDevices(start, size, option, timeout);
    disconnectIfPossible();
    if (devices == null)
      throw new DeviceException(buildErrorMessage(mciDevice.getErrorMessage()));
    return devices;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.pelviza.device.core.model.IDevice#channelDump(java.lang.String, int)
   */
  @Override
  public HashMap<String, DiaDevice> channelDump(String diaTarget, int timeout) throws DeviceException {
    com.pelviza.workbench.mci.core.MCIDevice mciDevice = getMCIDevice();
    HashMap<String, DiaDevice> devices = mciDevice.getDiaChannelDump(diaTarget, timeout);
    disconnectIfPossible();
    if (devices == null)
      throw new DeviceException(buildErrorMessage(mciDevice.getErrorMessage()));
    return devices;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.pelviza.device.core.model.IDevice#sendRCIRequest(java.lang.String, int)
   */
  @Override
  public String sendRCIRequest(String rciRequest, int timeout) throws DeviceException {
    com.pelviza.workbench.mci.core.MCIDevice mciDevice = getMCIDevice();
    String response = mciDevice.sendRCIRequest(rciRequest, timeout);
    disconnectIfPossible();
    if (response == null)
      throw new DeviceException(buildErrorMessage(mciDevice.getErrorMessage()));
    return response;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.pelviza.device.core.model.IDevice#getFileList(java.lang.String, int)
   */
  @Override
  public HashMap<String, Object> getFileList(String directory, int timeout) throws DeviceException {
    com.pelviza.workbench.mci.core.MCIDevice mciDevice = getMCIDevice();
    HashMap<String, Object> files = mciDevice.getFileList(directory, timeout);
    disconnectIfPossible();
    if (files == null)
      throw new DeviceException(buildErrorMessage(mciDevice.getErrorMessage()));
    return files;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.pelviza.device.core.model.IDevice#uploadFile(java.io.File, java.lang.String, int)
   */
  @Override
  public boolean uploadFile(File sourceFile, String destPath, int timeout) throws DeviceException {
    com.pelviza.workbench.mci.core.MCIDevice mciDevice = getMCIDevice();
    // The underlying call takes the destination path first and the source file second, the reverse
    // of this method's parameters.
    boolean uploaded = mciDevice.uploadFile(destPath, sourceFile, timeout);
    disconnectIfPossible();
    if (!uploaded)
      throw new DeviceException(buildErrorMessage(mciDevice.getErrorMessage()));
    return uploaded;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.pelviza.device.core.model.IDevice#downloadFile(java.lang.String, java.io.File, int)
   */
  @Override
  public boolean downloadFile(String filePath, File destFile, int timeout) throws DeviceException {
    com.pelviza.workbench.mci.core.MCIDevice mciDevice = getMCIDevice();
    // Downloading a single file maps to the MCI device's getFile, which writes into destFile.
    boolean downloaded = mciDevice.getFile(filePath, destFile, timeout);
    disconnectIfPossible();
    if (!downloaded)
      throw new DeviceException(buildErrorMessage(mciDevice.getErrorMessage()));
    return downloaded;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.pelviza.device.core.model.IDevice#deleteFile(java.lang.String, int)
   */
  @Override
  public boolean deleteFile(String filePath, int timeout) throws DeviceException {
    com.pelviza.workbench.mci.core.MCIDevice mciDevice = getMCIDevice();
    boolean deleted = mciDevice.deleteFile(filePath, timeout);
    disconnectIfPossible();
    if (!deleted)
      throw new DeviceException(buildErrorMessage(mciDevice.getErrorMessage()));
    return deleted;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.pelviza.device.core.model.IDevice#downloadFolder(java.lang.Object, java.io.File, int)
   */
  @Override
  public boolean downloadFolder(Object folder, File destFolder, int timeout) {
    // Always returns false, without touching the device or the port.
    return false;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.pelviza.device.core.model.IDevice#deleteFolder(java.lang.String, int)
   */
  @Override
  public boolean deleteFolder(String folderPath, int timeout) {
    // Always returns false, without touching the device or the port.
    return false;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.pelviza.device.core.model.IDevice#createFolder(java.lang.String, int)
   */
  @Override
  public boolean createFolder(String folderPath, int timeout) {
    // Always returns false, without touching the device or the port.
    return false;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.pelviza.device.core.model.IDevice#uploadFirmware(java.io.File, int)
   */
  @Override
  public boolean uploadFirmware(File firmware, int timeout) throws DeviceException {
    com.pelviza.workbench.mci.core.MCIDevice mciDevice = getMCIDevice();
    // A firmware upload maps to updateFirmware. As with the other operations, the port is offered
    // for release before a false result is turned into an exception.
    boolean uploaded = mciDevice.updateFirmware(firmware, timeout);
    disconnectIfPossible();
    if (!uploaded)
      throw new DeviceException(buildErrorMessage(mciDevice.getErrorMessage()));
    return uploaded;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.pelviza.device.core.model.IDevice#uploadXBeeFirmware(java.io.File, int)
   */
  @Override
  public boolean uploadXBeeFirmware(File firmware, int timeout) throws DeviceException {
    com.pelviza.workbench.mci.core.MCIDevice mciDevice = getMCIDevice();
    // XBee firmware goes through a separate MCI call from the device firmware upload above.
    boolean uploaded = mciDevice.updateXBeeFirmware(firmware, timeout);
    disconnectIfPossible();
    if (!uploaded)
      throw new DeviceException(buildErrorMessage(mciDevice.getErrorMessage()));
    return uploaded;
  }
}
