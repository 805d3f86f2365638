/*
 * Builds a settings screen from the current Settings preferences and ServerSettings, lets the user
 * edit them, and writes them back when OK is chosen. The constructor appends items in a fixed
 * order and preselects each choice from stored values. Server fields exist only when editServer is
 * true, and the log and reset buttons exist only when the configuration is activated. Both
 * commandAction overloads drive every screen change: item buttons open log sending, log saving or
 * a reset confirmation, while form, alert and confirmation commands validate, save, return or
 * restart. Saving compares old and new server values to decide whether to start a background
 * reconnect.
 */
package unnamed;

import com.seven.j2me.client.midlet.AomClient;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class SettingsForm extends Form implements CommandListener, ItemCommandListener {
    private final AppContext controller;
    private final Command okCommand;
    private final Command cancelCommand;
    private final Command sendLogCommand;
    private final Command saveLogCommand;
    private final Command resetCommand;
    private final Command yesCommand;
    private final Command noCommand;
    private final Command alertOkCommand;
    private final Display display;
    private final Displayable previousScreen;
    private TextField hostField;
    private TextField portField;
    private TextField activationHostField;
    private TextField activationPortField;
    private TextField activationPortNoSslField;
    private TextField activationPathField;
    private TextField invitationPathField;
    private TextField enterpriseAddressField;
    private TextField mobileAddressField;
    private TextField desktopAddressField;
    private TextField timeZoneOffsetField;
    private TextField provisioningKeyField;
    private TextField provisioningIdField;
    private StringItem sendLogItem;
    private StringItem saveLogItem;
    private StringItem resetUserInfoItem;
    /**
     * Taken from the controller in the constructor; OK writes the edited server values into this
     * object before handing it back through setServerSettings.
     */
    private ServerSettings config;
    /**
     * Only read while the form is built; OK mutates it and passes it back through setPreferences,
     * so Cancel leaves it as it was.
     */
    private final Settings preferences;
    public ChoiceGroup keepAliveGroup;
    public ChoiceGroup notifGroup;
    public ChoiceGroup logLevelGroup;
    public ChoiceGroup deleteConfirmGroup;
    public ChoiceGroup wakeupGroup;
    public TextField daysKeptField;
    private final Logger log = Logger.getInstance();
    /**
     * Decides whether the server TextFields are created; each later use of those fields is guarded
     * by it, because they stay null otherwise.
     */
    public final boolean editServer;

    public SettingsForm(AppContext controller, Display display, Displayable previousScreen) {
        this(controller, display, previousScreen, true);
    }

    public SettingsForm(AppContext controller, Display display, Displayable previousScreen, boolean editServer) {
        super(LocalizedStrings.getString("settings"));
        this.editServer = editServer;
        int flags = editServer ? 0 : TextField.UNEDITABLE;
        this.controller = controller;
        this.display = display;
        this.previousScreen = previousScreen;
        okCommand = new Command(LocalizedStrings.getString("ok"), Command.OK, 1);
        addCommand(okCommand);
        cancelCommand = new Command(LocalizedStrings.getString("cancel"), Command.BACK, 2);
        addCommand(cancelCommand);
        sendLogCommand = new Command(LocalizedStrings.getString("send"), Command.ITEM, 0);
        saveLogCommand = new Command(LocalizedStrings.getString("save"), Command.ITEM, 0);
        resetCommand = new Command(LocalizedStrings.getString("reset"), Command.ITEM, 0);
        setCommandListener(this);
        alertOkCommand = new Command(LocalizedStrings.getString("ok"), Command.BACK, 1);
        preferences = controller.getPreferences();
        yesCommand = new Command(LocalizedStrings.getString("yes"), Command.OK, 0);
        noCommand = new Command(LocalizedStrings.getString("no"), Command.CANCEL, 0);
        // Single-entry MULTIPLE groups act as checkboxes; on OK, entry 0 is read back with
        // isSelected(0).
        String tmp[] = {LocalizedStrings.getString("notif_opt")};
        notifGroup = new ChoiceGroup(null, Choice.MULTIPLE, tmp, null);
        notifGroup.setSelectedIndex(0, preferences.isMessageNotification());
        append(notifGroup);
        tmp = (new String[]{LocalizedStrings.getString("deleteConfirmation_opt")});
        deleteConfirmGroup = new ChoiceGroup(null, Choice.MULTIPLE, tmp, null);
        deleteConfirmGroup.setSelectedIndex(0, preferences.isDeleteConfirmation());
        append(deleteConfirmGroup);
        String daysKept = Integer.toString(preferences.getDaysToStoreEmail());
        // Maximum size is the stored value's digit count with a floor of two, so 7 gives 2 and 365
        // gives 3, and the current value always fits.
        daysKeptField = new TextField(LocalizedStrings.getString("daysEmailKept"), null, daysKept.length() <= 2 ? 2 : daysKept.length(), TextField.NUMERIC);
        daysKeptField.setString(daysKept);
        append(daysKeptField);
        String title = LocalizedStrings.getString("wakeup");
        // Labels line up by index with Settings.wakeupIntervals, and setWakeupIndex later gets
        // that same index. The loop stops one short because the last slot takes the disabled label
        // instead of a number.
        tmp = (new String[Settings.wakeupIntervals.length]);
        for (int i = 0; i < tmp.length - 1; i++)
            tmp[i] = Integer.toString(Settings.wakeupIntervals[i]);

        // the last entry turns the wakeup off
        tmp[tmp.length - 1] = LocalizedStrings.getString("wakeup_disabled");
        wakeupGroup = new ChoiceGroup(title, Choice.POPUP, tmp, null);
        // A stored value missing from the array gives -1, and then no explicit selection is made,
        // which leaves the popup's default entry selected.
        int i = UiHelper.indexOf(preferences.getWakeup(), Settings.wakeupIntervals);
        if (i != -1) {
            wakeupGroup.setSelectedIndex(i, true);
        }
        append(wakeupGroup);
        title = LocalizedStrings.getString("keepalive");
        // Labels follow Settings.keepAliveNames, while the preselection looks up the stored value
        // in Settings.keepAliveValues, so the two arrays are read as parallel by position.
        tmp = UiHelper.translateAll(Settings.keepAliveNames);
        keepAliveGroup = new ChoiceGroup(title, Choice.POPUP, tmp, null);
        i = UiHelper.indexOf(preferences.getKeepAlive(), Settings.keepAliveValues);
        if (i != -1) {
            keepAliveGroup.setSelectedIndex(i, true);
        }
        append(keepAliveGroup);
        config = controller.getServerSettings();
        if (editServer) {
            // Port fields hold at most 5 characters and host and path fields 255; range and host
            // checks run only when OK is chosen.
            hostField = new TextField(LocalizedStrings.getString("host"), config.getMainHost(), 255, TextField.URL | flags);
            append(hostField);
            portField = new TextField(LocalizedStrings.getString("port"), String.valueOf(config.getMainPort()), 5, TextField.NUMERIC | flags);
            append(portField);
            activationHostField = new TextField(LocalizedStrings.getString("activationhost"), config.getHost(), 255, TextField.URL | flags);
            append(activationHostField);
            activationPathField = new TextField(LocalizedStrings.getString("activationpath_title"), config.getActivationPath(), 255, TextField.URL | flags);
            append(activationPathField);
            invitationPathField = new TextField(LocalizedStrings.getString("invitationpath_title"), config.getPath(), 255, TextField.URL | flags);
            append(invitationPathField);
            activationPortField = new TextField(LocalizedStrings.getString("activationportname"), String.valueOf(config.getSecurePort()), 5, TextField.NUMERIC | flags);
            append(activationPortField);
            activationPortNoSslField = new TextField(LocalizedStrings.getString("activationportname_noSSL"), String.valueOf(config.getPort()), 5, TextField.NUMERIC | flags);
            append(activationPortNoSslField);
            enterpriseAddressField = new TextField(LocalizedStrings.getString("enterpriseAddress"), config.getEnterpriseAddress(), 255, flags | TextField.ANY);
            append(enterpriseAddressField);
            provisioningIdField = new TextField(LocalizedStrings.getString("provisioning_id_title"), config.getProvisioningId(), 255, flags | TextField.ANY);
            append(provisioningIdField);
            provisioningKeyField = new TextField(LocalizedStrings.getString("provisioning_key_title"), config.getProvisioningKey(), 255, flags | TextField.ANY);
            append(provisioningKeyField);
            mobileAddressField = new TextField(LocalizedStrings.getString("mobileAddress"), config.getMobileAddress(), 255, flags | TextField.ANY);
            append(mobileAddressField);
            desktopAddressField = new TextField(LocalizedStrings.getString("desktopAddress"), config.getDesktopAddress(), 255, flags | TextField.ANY);
            append(desktopAddressField);
            // shown as hhmm
            int timeZoneOffset = config.getTimezoneOffset() / 60000;
            // Milliseconds become minutes, then hours times 100 plus the leftover minutes. For
            // example, 19800000 ms is 330 minutes and shows as 530; -330 minutes gives -500 + -30
            // = -530, because Java division truncates toward zero.
            timeZoneOffset = timeZoneOffset / 60 * 100 + timeZoneOffset % 60;
            timeZoneOffsetField = new TextField(LocalizedStrings.getString("timeZoneOffset"), String.valueOf(timeZoneOffset), 5, TextField.NUMERIC | flags);
            append(timeZoneOffsetField);
        }
        title = LocalizedStrings.getString("logLevel");
        tmp = UiHelper.translateAll(Settings.logLevelNames);
        logLevelGroup = new ChoiceGroup(title, Choice.POPUP, tmp, null);
        // Uses the same parallel-array lookup as the keep-alive group, with logLevelNames for
        // labels and logLevelValues for the stored value.
        i = UiHelper.indexOf(preferences.getLogLevel(), Settings.logLevelValues);
        if (i != -1) {
            logLevelGroup.setSelectedIndex(i, true);
        }
        append(logLevelGroup);
        // Without an activated configuration these three buttons are never created and their
        // fields stay null, so the item handler matches none of them.
        if (config.isActivated()) {
            sendLogItem = new StringItem(LocalizedStrings.getString("sendLog"), "", Item.BUTTON);
            sendLogItem.setItemCommandListener(this);
            // Each ITEM command is the button's default command, so activating the button calls
            // commandAction(Command, Item) rather than the form's listener.
            sendLogItem.setDefaultCommand(sendLogCommand);
            append(sendLogItem);
            saveLogItem = new StringItem(LocalizedStrings.getString("saveLog"), "", Item.BUTTON);
            saveLogItem.setItemCommandListener(this);
            saveLogItem.setDefaultCommand(saveLogCommand);
            append(saveLogItem);
            resetUserInfoItem = new StringItem(LocalizedStrings.getString("resetUserInfo"), "", Item.BUTTON);
            resetUserInfoItem.setItemCommandListener(this);
            resetUserInfoItem.setDefaultCommand(resetCommand);
            append(resetUserInfoItem);
        }
    }

    /**
     * Shows an InterruptAlert at once, then builds a message composer whose body is the current
     * log dump. The screen moves to the composer only when one is returned; a null result switches
     * nothing. The local display comes from AomClient and shadows the field.
     */
    private void sendLog() {

        AomClient c = AomClient.getInstance();
        Display display = c.getDisplay();
        try {
            InterruptAlert al = new InterruptAlert(display, "", LocalizedStrings.getString("pollingPrompt"), this);
            display.setCurrent(al);
            MessageComposer composer;

            composer = MessageComposer.createNewMessageWithBody(controller, c, this, log.dumpLog());


            if (composer == null)
                return;

            display.setCurrent(composer);
        } catch (IOException ex) {
            // An IOException while building the composer replaces the screen with an error alert
            // whose text carries the VFD2- prefix.
            display.setCurrent(new ErrorAlert("VFD2-" + LocalizedStrings.getString("error")));
            return;
        }
    }

    /**
     * Dispatches on which button item was activated and ignores the command itself; the three
     * buttons are distinct objects, so at most one check matches.
     */
    public void commandAction(Command command, Item item) {
        if (item == sendLogItem)
            sendLog();
        if (item == saveLogItem)
            UiHelper.saveLog(display, this);
        if (item == resetUserInfoItem) {
            // Reset asks first: the yes and no commands on this canvas come back to
            // commandAction(Command, Displayable), where yes resets and restarts and no returns to
            // the form.
            ScrollableTextCanvas canvas = new ScrollableTextCanvas(LocalizedStrings.getString("resetMessage"), 8);
            canvas.addCommand(yesCommand);
            canvas.addCommand(noCommand);
            canvas.setCommandListener(this);
            display.setCurrent(canvas);
        }
    }

    /**
     * OK validates the server fields, copies edits into config and preferences, persists them and
     * returns to previousScreen; cancel returns without saving anything.
     */
    public void commandAction(Command command, Displayable d) {
        // Set only when a connection-related server value changes; preference edits and the time
        // zone never set it.
        boolean reconnect = false;
        if (command == okCommand) {
            // Validation and server updates run only when both the main port and the time zone
            // fields are non-empty; if either is blank, the whole server block is skipped and only
            // preferences are saved.
            if (editServer && !"".equals(portField.getString()) && !"".equals(timeZoneOffsetField.getString())) {
                Alert alert = null;
                String parsingError = "";
                try {
                    // Each port must parse and lie within 0 to 65535. A failure appends that
                    // field's label to parsingError, so one alert names every bad field; the main
                    // port's label is led by a space and each later label by a comma.
                    if (Integer.parseInt(portField.getString()) < 0 || Integer.parseInt(portField.getString()) > 65535)
                        parsingError = (new StringBuffer()).append(parsingError).append(" ").append(portField.getLabel()).toString();
                } catch (NumberFormatException _ex) {
                    parsingError = (new StringBuffer()).append(parsingError).append(" ").append(portField.getLabel()).toString();
                }
                try {
                    if (Integer.parseInt(activationPortField.getString()) < 0 || Integer.parseInt(activationPortField.getString()) > 65535)
                        parsingError = (new StringBuffer()).append(parsingError).append(", ").append(activationPortField.getLabel()).toString();
                } catch (NumberFormatException _ex) {
                    parsingError = (new StringBuffer()).append(parsingError).append(", ").append(activationPortField.getLabel()).toString();
                }
                try {
                    if (Integer.parseInt(activationPortNoSslField.getString()) < 0 || Integer.parseInt(activationPortNoSslField.getString()) > 65535)
                        parsingError = (new StringBuffer()).append(parsingError).append(", ").append(activationPortNoSslField.getLabel()).toString();
                } catch (NumberFormatException _ex) {
                    parsingError = (new StringBuffer()).append(parsingError).append(", ").append(activationPortNoSslField.getLabel()).toString();
                }
                // Both host fields go through the domain validator, and their labels join the same
                // error list.
                if (!EmailAddressValidator.isValidDomain(hostField.getString()))
                    parsingError = (new StringBuffer()).append(parsingError).append(", ").append(hostField.getLabel()).toString();
                if (!EmailAddressValidator.isValidDomain(activationHostField.getString()))
                    parsingError = (new StringBuffer()).append(parsingError).append(", ").append(activationHostField.getLabel()).toString();
                if (!parsingError.equals("")) {
                    alert = new Alert(LocalizedStrings.getString("error"), (new StringBuffer()).append(LocalizedStrings.getString("settingerror")).append(parsingError).toString(), null, AlertType.ERROR);
                    alert.addCommand(alertOkCommand);
                    alert.setCommandListener(this);
                    // Naming this form as the next displayable brings the user back here after the
                    // alert; alertOkCommand does the same explicitly.
                    display.setCurrent(alert, this);
                    return;
                }
                // Each comparison reads the old config value before its setter overwrites it;
                // moving a setter above its comparison would hide the change and skip the
                // reconnect. Hosts and addresses compare case-insensitively, while paths and
                // provisioning values compare exactly.
                reconnect |= !config.getMainHost().equalsIgnoreCase(hostField.getString());
                int newPort = Integer.parseInt(portField.getString());
                reconnect |= config.getMainPort() != newPort;
                config.setMainServer(hostField.getString(), newPort);
                reconnect |= config.getSecurePort() != Integer.parseInt(activationPortField.getString());
                reconnect |= config.getPort() != Integer.parseInt(activationPortNoSslField.getString());
                reconnect |= !config.getHost().equalsIgnoreCase(activationHostField.getString());
                reconnect |= !config.getActivationPath().equals(activationPathField.getString());
                reconnect |= !config.getPath().equals(invitationPathField.getString());
                // Stores the activation host, path, both ports and invitation path in one call,
                // after all five have been compared.
                config.setActivationInfo(activationHostField.getString(), activationPathField.getString(), Integer.parseInt(activationPortField.getString()), Integer.parseInt(activationPortNoSslField.getString()), invitationPathField.getString());
                reconnect |= !config.getProvisioningId().equals(provisioningIdField.getString());
                config.setProvisioningId(provisioningIdField.getString());
                reconnect |= !config.getProvisioningKey().equals(provisioningKeyField.getString());
                config.setProvisioningKey(provisioningKeyField.getString());
                reconnect |= !enterpriseAddressField.getString().equalsIgnoreCase(config.getEnterpriseAddress());
                reconnect |= !mobileAddressField.getString().equalsIgnoreCase(config.getMobileAddress());
                reconnect |= !desktopAddressField.getString().equalsIgnoreCase(config.getDesktopAddress());
                config.setAddresses(enterpriseAddressField.getString(), mobileAddressField.getString(), desktopAddressField.getString());
                int timeZoneOffset = Integer.parseInt(timeZoneOffsetField.getString());
                // Reverses the hhmm display: 530 gives 5*60 + 30 = 330 minutes, then 330*60*1000 =
                // 19800000 ms. An entry like 90 reads as 0 hours and 90 minutes.
                timeZoneOffset = timeZoneOffset / 100 * 60 + timeZoneOffset % 100;
                timeZoneOffset *= 60 * 1000;
                config.setTimezoneOffset(timeZoneOffset);
            }
            // Choice indexes, not values, go to the preferences setters.
            preferences.setKeepAliveIndex(keepAliveGroup.getSelectedIndex());
            preferences.setMessageNotification(notifGroup.isSelected(0));
            preferences.setDeleteConfirmation(deleteConfirmGroup.isSelected(0));
            preferences.setWakeupIndex(wakeupGroup.getSelectedIndex());
            // A blank or non-numeric day count is ignored and the previous value is kept, while
            // the remaining preferences still save.
            try {
                int days = Integer.parseInt(daysKeptField.getString());
                preferences.setDaysToStoreEmail(days);
            } catch (Exception _ex) {
            }
            preferences.setLogLevelIndex(logLevelGroup.getSelectedIndex());
            // Server settings are persisted before preferences, and only when the server fields
            // exist; a failure in either skips the reconnect.
            try {
                if (editServer)
                    controller.setServerSettings(config);
                controller.setPreferences(preferences);
            } catch (AppException e) {
                log.error(e);
                // The form stays, so the user knows nothing was saved and may try again.
                display.setCurrent(new ErrorAlert(LocalizedStrings.getString("error")), this);
                return;
            }
            // The reconnect runs on a new thread, so the display moves to previousScreen at once.
            // It needs a nonzero checkPermission result for socket connections, and any failure in
            // close or reconnect is only logged.
            if (reconnect && AomClient.getInstance().checkPermission("javax.microedition.io.Connector.socket") != 0)
                (new Thread(new Runnable() {
                    public void run() {
                        try {
                            log.info("Settings changed, reconnecting");
                            controller.getConnection().close();
                            controller.getConnection().reconnect();
                        } catch (Throwable t) {
                            log.error(t);
                        }
                    }
                })).start();
            display.setCurrent(previousScreen);
        } else if (command == cancelCommand)
            display.setCurrent(previousScreen);
        else if (command == alertOkCommand)
            display.setCurrent(this);
        else if (command == yesCommand) {
            // A confirmed reset clears user info and restarts the client without setting any
            // screen here.
            controller.resetUserInfo();
            AomClient.getInstance().restart();
        } else if (command == noCommand)
            display.setCurrent(this);
    }

    /**
     * Static accessors that hand out a given form's private log and controller.
     */
    public static Logger getLog(SettingsForm settingsForm) {
        return settingsForm.log;
    }

    public static AppContext getController(SettingsForm settingsForm) {
        return settingsForm.controller;
    }
}
