/*
 * Lets the user pick contacts from a search box and a multi-select list of stored contacts, then
 * add their email addresses to a message or call one of their phone numbers. The constructor fills
 * the recent list from the contact store, and itemStateChanged shows or hides commands as the
 * search text and selection change. A search runs on a background thread that fills contactList
 * and the searchResults list, whose row i is contactList element i, behind a ProgressForm.
 * commandAction routes every command by identity. Screens it opens record in activeScreen and
 * alertReturnScreen where Back should return.
 */
package unnamed;

import com.seven.j2me.client.midlet.AomClient;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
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
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public class ContactPickerForm extends Form implements CommandListener, ItemStateListener
{

    /**
     * Supplies the contact store here and is passed to MessageComposer when a new composer is
     * opened.
     */
    private final AppContext context;

    private final Command cancelCommand;

    private final Command searchCommand;

    private final Command viewCommand;

    private final Command backCommand;

    private final Command okCommand;

    /**
     * Created in the constructor but only added to this form by itemStateChanged once a recent
     * contact is selected; search result lists add it directly.
     */
    private Command addToCommand = null;

    private Command addCcCommand = null;

    private Command callCommand = null;

    private final Display display;

    private final Displayable returnScreen;

    /**
     * Screen that Back shows; set when the results, details or numbers screens open and updated by
     * the Back branch itself.
     */
    private Displayable activeScreen = null;

    /**
     * Screen an alert's OK returns to; OK is routed to the Back branch, which checks this first
     * when the current screen is an Alert.
     */
    private Displayable alertReturnScreen = null;

    private final TextField searchField;

    /**
     * Rebuilt on every search, so its rows always line up with the contactList that search
     * produced.
     */
    private List searchResults;

    private List detailsList;

    /**
     * Rebuilt on each call request; commandAction tells it apart from the other lists by
     * reference.
     */
    private List numbersList;

    private ChoiceGroup recentContacts;

    private ContactStore contactStore;

    /**
     * Written by the search thread; read by view, add and call on the results screen through a row
     * index.
     */
    private Vector contactList = null;

    private final AomClient client;

    private final Logger logger = Logger.getInstance();

    private boolean ccEnabled = true;

    private boolean toEnabled = true;

    /**
     * Addresses already chosen before this form opened; when not empty it ends in a comma, so
     * picked addresses can be appended straight after it.
     */
    private String recipients = "";

    public ContactPickerForm(final AppContext context, final Display display, final Displayable returnScreen,
            final AomClient client, final String email, final boolean toEnabled, final boolean ccEnabled)
            throws AppException
    {
        // The base constructor builds the whole form first; the fields below only change how
        // selections are later turned into recipients.
        this(context, display, returnScreen, client);
        recipients = email;
        if (!recipients.equals(""))
        {
            recipients = recipients + ",";
        }
        this.toEnabled = toEnabled;
        this.ccEnabled = ccEnabled;

    }

    public ContactPickerForm(final AppContext context, final Display display, final Displayable returnScreen,
            final AomClient client) throws AppException
    {
        super(LocalizedStrings.getString("contacts"));
        this.client = client;
        this.context = context;
        this.display = display;
        this.returnScreen = returnScreen;
        // Commands on this form, and on the lists and alerts built later, all come back to
        // commandAction.
        setCommandListener(this);

        // The same store object is read here for the labels and rewound again by findContact when
        // a label is resolved.
        contactStore = this.context.getContactStore();

        // The first five commands share priority 0; the post-increments below give addTo 0, addCC
        // 1 and call 2, so they are ordered in that way in menus.
        int nextCommandPriority = 0;

        // Initialize commands
        okCommand = new Command(LocalizedStrings.getString("ok"), Command.OK,
                nextCommandPriority);

        viewCommand = new Command(LocalizedStrings.getString("view"), Command.CANCEL,
                nextCommandPriority);
        searchCommand = new Command(LocalizedStrings.getString("search"), Command.SCREEN,
                nextCommandPriority);
        cancelCommand = new Command(LocalizedStrings.getString("cancel"), Command.SCREEN,
                nextCommandPriority);
        backCommand = new Command(LocalizedStrings.getString("back"), Command.BACK,
                nextCommandPriority);
        // Back is the only command shown at first; the others appear through itemStateChanged or
        // on the lists built in commandAction.
        addCommand(backCommand);

        addToCommand = new Command(LocalizedStrings.getString("addTo"), Command.SCREEN,
                nextCommandPriority++);
        addCcCommand = new Command(LocalizedStrings.getString("addCC"), Command.SCREEN,
                nextCommandPriority++);
        callCommand = new Command(LocalizedStrings.getString("call"), Command.SCREEN,
                nextCommandPriority++);

        searchField = new TextField(LocalizedStrings.getString("search"), "", 255,
                TextField.NON_PREDICTIVE);
        append(searchField);
        // Typing in the search field and ticking recent contacts both reach itemStateChanged.
        setItemStateListener(this);

        // Labels come in store order, one per record, so each label matches a record that
        // findContact can later find again.
        String[] strings = loadRecentContacts();

        if (strings != null)
        {
            recentContacts = new ChoiceGroup(LocalizedStrings.getString("recentcontacts"),
                    Choice.MULTIPLE, strings, null);
        }
        // The labels are shown with multiple selection, so add and call must check how many are
        // ticked.
        append(recentContacts);
    }

    public void itemStateChanged(final Item item)
    {
        // The count is taken on every change, including a change to the search field, since the
        // branches below need the current selection size.
        int count = 0;
        for (int i = 0; i < recentContacts.size(); i++)
        {
            if (recentContacts.isSelected(i))
            {
                count++;
            }
        }
        if (item == searchField)
        {
            // Search is offered only while the field holds text; clearing it removes the command
            // again.
            if (searchField.getString().length() == 0)
            {
                removeCommand(searchCommand);
            } else
            {
                addCommand(searchCommand);
            }
        } else if (item == recentContacts)
        {

            if (count > 0)
            {

                // Calling needs exactly one contact, e.g. two ticked shows addTo and addCC but
                // removes Call.
                if (count == 1)
                {
                    addCommand(callCommand);
                } else
                {
                    removeCommand(callCommand);
                }

                // Adding commands already present has no visible effect, so repeated selection
                // changes leave one copy of each.
                if (toEnabled)
                {
                    addCommand(addToCommand);
                }
                if (ccEnabled)
                {
                    addCommand(addCcCommand);
                }
            } else
            {
                removeCommand(callCommand);
                removeCommand(addToCommand);
                removeCommand(addCcCommand);
            }
        }
    }

    private String[] loadRecentContacts()
    {
        String[] contacts = null;

        // The store is iterated with a cursor, so it is rewound first to start from its first
        // record; the array is sized by the store size to hold one label per record.
        contactStore.rewind();
        contacts = new String[contactStore.size()];

        ContactRecord contact = null;
        ContactRecord lastContact = null;
        int counter = 0;

        while (contactStore.hasNext())
        {
            contact = contactStore.next();

            // Contacts sharing a name are shown together with their address
            if (lastContact != null && lastContact.getName() != null
                    && lastContact.getName().equalsIgnoreCase(contact.getName()))
            {
                contacts[counter] = contact.getName() + " <" + contact.getEmail() + ">";
                contacts[counter - 1] = lastContact.getName() + " <" + lastContact.getEmail() + ">";
            } else
            {
                contacts[counter] = contact.getName();
            }
            // Kept so the next record can be compared with this one.
            lastContact = contact;
            counter++;
        }

        return contacts;
    }

    public void commandAction(final Command command, final Displayable currentScreen)
    {
        // Cancel leaves the picker and goes straight back to the screen that opened it.
        if (command == cancelCommand)
        {
            display.setCurrent(returnScreen);
        } else if (command == okCommand)
        {
            // OK only appears on alerts here, so it reuses Back, which returns to
            // alertReturnScreen.
            commandAction(backCommand, currentScreen);
        } else if (command == searchCommand)
        {
            final String string = searchField.getString();

            // An empty search text leaves the picker instead of opening an empty results list.
            if (string.length() == 0)
            {
                display.setCurrent(returnScreen);
                return;
            }

            // Multiple selection lets several results be added at once; view and call check for a
            // single selection themselves.
            searchResults = new List(LocalizedStrings.getString("searchresult"),
                    Choice.MULTIPLE);
            searchResults.addCommand(backCommand);

            // The To and CC commands appear only when the caller enabled them; Call and View are
            // always offered on the results.
            if (toEnabled)
            {
                searchResults.addCommand(addToCommand);
            }

            if (ccEnabled)
            {
                searchResults.addCommand(addCcCommand);
            }

            searchResults.addCommand(callCommand);
            searchResults.addCommand(viewCommand);
            searchResults.setCommandListener(this);
            activeScreen = this;

            final ProgressForm progressForm = new ProgressForm(LocalizedStrings
                    .getString("searchingFor")
                    + " " + string, display, searchResults, this);
            // The progress form is shown before the search starts, so a quick search's results
            // are not covered by it; it receives searchResults as the screen to move on to.
            display.setCurrent(progressForm);
            // The search runs off the event thread so the progress screen stays responsive; the
            // anonymous class copies the text and form into final fields for use in run().
            new Thread(new Runnable()
            {
                private final String searchText = string;

                private final ProgressForm progress = progressForm;

                public void run()
                {
                    try
                    {
                        // Replaces the shared contactList that the view, add and call branches
                        // index by row.
                        contactList = ContactSearcher.getInstance().search(searchText);

                        if (contactList == null || contactList.size() == 0)
                        {
                            // Every path through run() ends in exactly one showResult call, made
                            // while holding the progress form's lock.
                            synchronized (progress)
                            {
                                progress.showResult(false);
                            }
                        } else
                        {
                            synchronized (progress)
                            {
                                int contactNum = contactList.size();
                                for (int i = 0; i < contactNum; i++)
                                {
                                    ContactRecord contact = (ContactRecord) contactList.elementAt(i);
                                    // Rows are appended in contactList order, which keeps row i
                                    // tied to contactList element i.
                                    searchResults.append(contact.getName(), null);
                                }
                                progress.showResult(true);
                            }
                        }

                    } catch (Throwable t)
                    {
                        // Any failure, including an unchecked one, is logged and reported like an
                        // empty result, so the progress screen never stays up.
                        logger.error(t);
                        synchronized (progress)
                        {
                            progress.showResult(false);
                        }
                    }
                }
            }).start();
        } else if (command == viewCommand)
        {
            // getSelectedFlags fills one flag per row and returns how many are set.
            final boolean[] selectedFields = new boolean[searchResults.size()];
            int selected = searchResults.getSelectedFlags(selectedFields);

            if (selected <= 0)
            {
                return;
            }
            // Details show one contact only, so more than one pick raises a warning whose OK
            // returns to the results screen.
            if (selected > 1)
            {
                final Alert alert = new Alert(LocalizedStrings.getString("warning"), LocalizedStrings
                        .getString("morethanoneselected"), null, AlertType.WARNING);
                alert.addCommand(okCommand);
                alert.setCommandListener(this);
                alertReturnScreen = currentScreen;
                display.setCurrent(alert, currentScreen);
                return;
            }
            int index = 0;
            // With exactly one flag set, the loop leaves index at that row.
            for (int i = 0; i < selectedFields.length; i++)
            {
                if (selectedFields[i])
                {
                    index = i;
                }
            }

            ContactRecord contact = null;
            // The row index picks the record straight from the last search's contactList.
            contact = (ContactRecord) contactList.elementAt(index);

            if (contact == null)
            {
                return;
            }

            final String[] phoneNumbers = contact.getUniquePhoneNumbers();
            // Details list: name, then email address, then every unique phone number.
            String[] details = new String[phoneNumbers.length + 2];

            details[0] = contact.getName();
            details[1] = contact.getEmail();

            // Phone numbers start at slot 2, after the name and email, e.g. two numbers give a
            // list of four rows.
            System.arraycopy(phoneNumbers, 0, details, 2, phoneNumbers.length);

            // Back from the details screen returns to the results list.
            activeScreen = searchResults;

            detailsList = new List(LocalizedStrings.getString("details"), List.IMPLICIT, details,
                    null);
            detailsList.addCommand(backCommand);
            // Clearing the select command keeps a tap on a detail row from raising any command.
            detailsList.setSelectCommand(null);
            detailsList.setCommandListener(this);

            display.setCurrent(detailsList);
        } else if ((command == addToCommand) || (command == addCcCommand))
        {
            String emails = null;

            // either use the search results or traverse the global store
            if (currentScreen == searchResults)
            {
                int size = searchResults.size();
                boolean[] selectedElements = new boolean[size];
                // The selected count only decides whether to build addresses; the flags decide
                // which rows.
                int selected = searchResults.getSelectedFlags(selectedElements);

                if (selected != 0)
                {
                    // Starting from recipients keeps addresses chosen before the picker opened in
                    // front of the new ones.
                    StringBuffer emailAddresses = new StringBuffer(recipients);

                    for (int i = 0; i < size; i++)
                    {
                        if (selectedElements[i])
                        {
                            // A row index maps straight to contactList, so two contacts of one
                            // name each give their own address.
                            ContactRecord contact = (ContactRecord) contactList.elementAt(i);
                            String emailAddress = contact.getEmail();
                            // Contacts with no email address are skipped without a warning.
                            if (emailAddress != null && emailAddress.length() > 0)
                            {
                                emailAddresses.append(emailAddress);
                                emailAddresses.append(",");
                            }
                        }
                    }

                    if (emailAddresses.length() > 2)
                    {
                        String email = emailAddresses.toString();
                        emails = email.substring(0, (email.length() - 1));
                    }
                }

                // Covers no selection, no usable address and a "null" string, showing an error
                // whose OK returns to this screen.
                if (emails == null || emails.length() == 0 || emails.equals("null"))
                {
                    final Alert alert = new Alert(LocalizedStrings.getString("error"), LocalizedStrings
                            .getString("noemail"), null, AlertType.ERROR);
                    alert.addCommand(okCommand);
                    alert.setCommandListener(this);
                    alertReturnScreen = currentScreen;
                    display.setCurrent(alert, currentScreen);
                    return;
                }

                // Add recipient to any open composer or
                // create a new one
                if (returnScreen instanceof MessageComposer)
                {
                    MessageComposer composer = (MessageComposer) returnScreen;
                    if (command == addToCommand)
                    {
                        composer.addRecipient(emails, "to");
                    } else if (command == addCcCommand)
                    {
                        composer.addRecipient(emails, "cc");
                    }
                } else
                {
                    if (command == addToCommand)
                    {
                        openComposer(emails, "to");
                    } else if (command == addCcCommand)
                    {
                        openComposer(emails, "cc");
                    }
                }
                return;
            } else if (currentScreen == this)
            {
                // Recent contacts are resolved by their label through findContact, since the
                // recent list has no parallel record vector.
                int size = recentContacts.size();
                boolean[] selectedElements = new boolean[size];
                int selected = recentContacts.getSelectedFlags(selectedElements);

                // Builds a flag string for the log, e.g. first and third of three ticked gives
                // "101".
                StringBuffer b = new StringBuffer();
                for (int i = 0; i < selectedElements.length; i++)
                {
                    b.append(selectedElements[i] ? "1" : "0");
                }
                logger.finest("Total selected: " + selected + " flags: " + b.toString());

                if (selected != 0)
                {
                    StringBuffer emailAddresses = new StringBuffer(recipients);

                    for (int i = 0; i < size; i++)
                    {
                        if (selectedElements[i])
                        {
                            ContactRecord contact = null;
                            // The label may be a plain name or "name <email>" when adjacent
                            // records share a name; findContact handles both.
                            final String contactName = recentContacts.getString(i);
                            logger.finest("Adding contact... Name: " + contactName);

                            try
                            {
                                // A label with no matching record throws, which stops the whole
                                // add with only a log entry and leaves the display unchanged.
                                contact = findContact(contactName, contactStore);

                                logger.finest("Fetched contact record: " + contact.toString());
                            } catch (Throwable t)
                            {
                                logger.errorWithTrace("Throwable caught at ContactsDisplayable.commandAction(addTo/CC)", t);
                                return;
                            }

                            String emailAddress = contact.getEmail();
                            if (emailAddress != null && emailAddress.length() > 0)
                            {
                                logger.finest("Appending contact's email address: " + emailAddress);
                                emailAddresses.append(emailAddress);
                                emailAddresses.append(",");
                            }
                        }
                    }

                    if (emailAddresses.length() > 2)
                    {
                        String email = emailAddresses.toString();
                        emails = email.substring(0, (email.length() - 1));
                    }
                }

                if (emails == null || emails.length() == 0 || emails.equals("null"))
                {
                    final Alert alert = new Alert(LocalizedStrings.getString("error"), LocalizedStrings
                            .getString("noemail"), null, AlertType.ERROR);
                    alert.addCommand(okCommand);
                    alert.setCommandListener(this);
                    alertReturnScreen = currentScreen;
                    display.setCurrent(alert, currentScreen);
                    return;
                }

                // Add recipient to any open composer or
                // create a new one
                if (returnScreen instanceof MessageComposer)
                {
                    MessageComposer composer = (MessageComposer) returnScreen;
                    if (command == addToCommand)
                    {
                        composer.addRecipient(emails, "to");
                    } else if (command == addCcCommand)
                    {
                        composer.addRecipient(emails, "cc");
                    }
                } else
                {
                    if (command == addToCommand)
                    {
                        openComposer(emails, "to");
                    } else if (command == addCcCommand)
                    {
                        openComposer(emails, "cc");
                    }
                }
                return;
            }
        } else if (command == callCommand)
        {
            if (currentScreen == numbersList)
            {
                // On the numbers screen, Call dials the highlighted number.
                String selectedPhoneNumber = numbersList.getString(numbersList.getSelectedIndex());
                dialNumber(selectedPhoneNumber);
            } else if (currentScreen == searchResults)
            {
                String phoneNumbers[] = null;
                boolean[] selectedFields = new boolean[searchResults.size()];
                int selected = searchResults.getSelectedFlags(selectedFields);

                int index = 0;
                // A call needs exactly one contact; several raise a warning and none does nothing.
                if (selected > 1)
                {
                    final Alert alert = new Alert(LocalizedStrings.getString("warning"),
                            LocalizedStrings.getString("morethanoneselected"), null, AlertType.WARNING);
                    alert.addCommand(okCommand);
                    alert.setCommandListener(this);
                    alertReturnScreen = currentScreen;
                    display.setCurrent(alert, searchResults);
                    return;
                } else if (selected == 0)
                {
                    return;
                } else
                {
                    // Leaves index at the single selected row.
                    for (int i = 0; i < selectedFields.length; i++)
                    {
                        if (selectedFields[i])
                        {
                            index = i;
                        }
                    }

                    // Defensive check that the found row really is selected before reading
                    // contactList.
                    if (!selectedFields[index]) // nothing was selected
                    {
                        return;
                    }

                    ContactRecord contact = (ContactRecord) contactList.elementAt(index);
                    phoneNumbers = contact.getUniquePhoneNumbers();
                }

                // A contact with no phone numbers opens no numbers screen.
                if (phoneNumbers == null || phoneNumbers.length <= 0)
                {
                    return;
                }

                numbersList = new List(LocalizedStrings.getString("listednumbers"), List.IMPLICIT,
                        phoneNumbers, null);
                numbersList.addCommand(callCommand);
                numbersList.addCommand(backCommand);
                // The number is dialled only through the Call command, not by selecting a row.
                numbersList.setSelectCommand(null);
                numbersList.setCommandListener(this);
                // Back from the numbers list returns to the screen that opened it, here the
                // results.
                activeScreen = searchResults;

                display.setCurrent(numbersList);
            } else if (currentScreen == this)
            {
                String phoneNumbers[] = null;
                boolean[] selectedFields = new boolean[recentContacts.size()];
                // Same single-selection rule as the results branch, applied to the recent list.
                int selected = recentContacts.getSelectedFlags(selectedFields);

                int index = 0;
                if (selected > 1)
                {
                    final Alert alert = new Alert(LocalizedStrings.getString("warning"),
                            LocalizedStrings.getString("morethanoneselected"), null, AlertType.WARNING);
                    alertReturnScreen = currentScreen;
                    alert.addCommand(okCommand);
                    alert.setCommandListener(this);
                    display.setCurrent(alert, currentScreen);
                    return;
                } else if (selected == 0)
                {
                    return;
                } else
                {
                    StringBuffer toSearch = new StringBuffer();
                    for (int i = 0; i < selectedFields.length; i++)
                    {
                        if (selectedFields[i])
                        {
                            index = i;
                        }
                    }

                    if (!selectedFields[index]) // nothing was selected
                    {
                        return;
                    }
                    // The label is resolved to its record through the store, as the add branch
                    // does.
                    String pendingLabel = recentContacts.getString(index);

                    ContactRecord contact = null;
                    try
                    {
                        // An unknown label is logged and the call request dropped without a
                        // message to the user.
                        contact = findContact(pendingLabel, contactStore);
                    } catch (Throwable t)
                    {
                        logger.errorWithTrace("Throwable caught getting calllist: ", t);
                        return;
                    }
                    phoneNumbers = contact.getUniquePhoneNumbers();
                }

                if (phoneNumbers == null || phoneNumbers.length <= 0)
                {
                    return;
                }

                numbersList = new List(LocalizedStrings.getString("listednumbers"), List.IMPLICIT,
                        phoneNumbers, null);
                numbersList.addCommand(callCommand);
                numbersList.addCommand(backCommand);
                numbersList.setCommandListener(this);
                numbersList.setSelectCommand(null);
                // Back from these numbers returns to this form, as the Back branch leaves
                // activeScreen unchanged for numbersList.
                activeScreen = this;
                display.setCurrent(numbersList);
            }
        } else if (command == backCommand)
        {
            // An alert's OK or Back returns to the screen it was raised over, before any other
            // navigation.
            if (currentScreen instanceof Alert && alertReturnScreen != null)
            {
                display.setCurrent(alertReturnScreen);
                return;
            }

            // Back walks the chain details -> results -> this form -> returnScreen; numbers go
            // back to the results or this form, whichever opened them, kept in activeScreen.
            if (currentScreen == detailsList)
            {
                activeScreen = searchResults;
            } else if (currentScreen == searchResults)
            {
                activeScreen = this;
            } else if (currentScreen == numbersList)
            {
                // activeScreen was set when the numbers list opened
            } else
            {
                activeScreen = returnScreen;
            }
            // For numbersList, activeScreen still holds the screen set when that list was opened.
            display.setCurrent(activeScreen);
            return;
        }
    }

    private void openComposer(final String emails, final String type)
    {
        MessageComposer messageComposer;
        try
        {
            // The composer is told to return to the screen that opened the picker, not to the
            // picker itself.
            messageComposer = MessageComposer.createNewMessageTo(context, client, returnScreen, emails, type);
        } catch (IOException e)
        {
            // A failed open shows an error alert whose text is the localized error word with a
            // "CD-" prefix.
            display.setCurrent(new ErrorAlert("CD-" + LocalizedStrings.getString("error")));
            return;
        }

        // A null composer leaves the current screen in place.
        if (messageComposer == null)
        {
            return;
        }

        display.setCurrent(messageComposer);
    }

    /**
     * Resolves a label or name to a record from either a Vector or a ContactStore, matching names
     * without regard to case; a null location gives null, and no match throws AppException.
     */
    private ContactRecord findContact(final String contactName, final Object location) throws AppException
    {

        if (location == null)
        {
            return null;
        }
        ContactRecord contact = null;

        // For a vector only the name is compared, and the first match wins.
        if (location instanceof Vector)
        {
            Vector v = (Vector) location;
            int length = v.size();
            for (int i = 0; i < length; i++)
            {
                contact = (ContactRecord) v.elementAt(i);
                if (contact == null)
                {
                    continue;
                }
                String name = contact.getName();

                if (contactName.toLowerCase().equals(name.toLowerCase()))
                {
                    break;
                } else
                {
                    contact = null;
                }
            }
        } else if (location instanceof ContactStore)
        {
            ContactStore store = (ContactStore) location;
            // Rewinds the shared store cursor, so the search always scans from the first record.
            store.rewind();

            while (store.hasNext())
            {
                contact = store.next();
                if (contact == null)
                {
                    continue;
                }
                String name = contact.getName();
                String contactEmail = contact.getEmail();
                String nameToFind = extractName(contactName);
                String emailToFind = extractAddress(contactName);

                // The name must match; the address must match too only when the validator accepts
                // the extracted address, so plain name labels match the first record with that
                // name.
                if (nameToFind.toLowerCase().equals(name.toLowerCase())
                        && (!EmailAddressValidator.isValid(emailToFind)
                                || emailToFind.toLowerCase().equals(contactEmail.toLowerCase())))
                {
                    break;
                } else
                {
                    contact = null;
                }
            }
        }

        if (contact == null)
        {
            // Callers catch this and abandon the add or call.
            throw new AppException("ContactRecord not found with name " + contactName);
        }

        return contact;
    }

    private String extractName(final String contactName)
    {
        String name = contactName;
        try
        {
            name = contactName.substring(0, contactName.indexOf('<')).trim();
        } catch (StringIndexOutOfBoundsException e)
        {
            // Nothing to do here. Using given name
        }
        return name;
    }

    private String extractAddress(final String contactName)
    {
        String address = contactName;
        try
        {
            address = contactName.substring(contactName.indexOf('<') + 1, contactName.indexOf('>'));
        } catch (StringIndexOutOfBoundsException e)
        {
            // Nothing to do here. Using given name
        }
        return address;
    }

    /**
     * Asks the platform to dial the number with non-digits but a leading plus removed; a missing
     * handler or denied permission is ignored silently.
     */
    public void dialNumber(final String phoneNumber)
    {
        try
        {
            // Non-digit characters such as spaces or dashes are removed before the number goes
            // into the tel: request.
            final String dialableNumber = digitsOnly(phoneNumber);
            // If the phone implementation does not throw a
            // ConnectionNotFoundException
            // but is unable to open a phone UI, the call will simply do
            // nothing
            client.platformRequest("tel:" + dialableNumber);
        } catch (ConnectionNotFoundException e)
        {
        } catch (final SecurityException se)
        {
            // Do nothing here
        }
    }

    /**
     * Keeps only digit characters and a plus before them, e.g. "+1 (555) 0100" becomes
     * "+15550100"; returns the input itself when nothing is dropped.
     */
    private String digitsOnly(final String inputString)
    {
        StringBuffer sb = new StringBuffer(inputString.length());
        for (int i = 0; i < inputString.length(); i++)
        {
            char c = inputString.charAt(i);
            // A plus is kept only while nothing has been kept yet, so "1+2" gives "12".
            if (Character.isDigit(c) || (c == '+' && sb.length() == 0))
            {
                sb.append(c);
            }
        }
        // Equal lengths mean no character was removed, so the original string is returned
        // unchanged.
        if (sb.length() == inputString.length())
        {
            return inputString;
        } else
        {
            return sb.toString();
        }
    }

}
