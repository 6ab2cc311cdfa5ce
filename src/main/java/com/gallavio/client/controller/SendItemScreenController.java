/*
 * Drives the screen that sends a batch of media items to an external service. sendItemsToService
 * stores the item ids, source plugin and service before showing the screen, and initScreen, which
 * reads them, builds the rows from the service's name and flags after setScreen has supplied the
 * screen. For services with albums, a RefreshAlbumsThread loads the album list behind a progress
 * dialog and pushes it into the album selector. When the user confirms, sendItems checks the
 * connection and, for share-via services, recipients and subject; commitItemsToService then hands
 * album, privacy, item attributes and mail addresses to an UploadAndShareTrigger.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.services.Album;
import com.gallavio.client.services.ContactShareViaService;
import com.gallavio.client.services.ExternalServiceHandler;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.SendItemScreen;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.Vector;

public class SendItemScreenController {

    private static final String TAG_LOG = SendItemScreenController.class.getSimpleName();
    
    /**
     * Shared empty vector passed to the trigger for every service other than mail; nothing here
     * ever adds to it, so one instance serves all commits.
     */
    private static final Vector NO_RECIPIENTS = new Vector();
    /**
     * Services that sendItems commits straight away with no recipient or subject checks;
     * isSentToService matches service names against these exactly.
     */
    protected final static String SENT_TO_SERVICES[] = {"facebook",
                                                        "youtube",
                                                        "twitter",
                                                        "flickr",
                                                        "picasa"};
    /**
     * Services whose commit is gated on a non-empty recipient field, valid recipients and a
     * non-empty subject; "mail" also switches on the recipient list and the subject and body
     * attributes.
     */
    protected final static String SHARE_VIA_SERVICES[] = {"mms",
                                                          "mail"};
    protected SendItemScreen screen;
    protected Controller controller;
    protected Configuration configuration;
    protected DisplayManager displayManager;
    protected Localization localization;
    /**
     * Built once in the constructor and shared with the trigger; the album thread also uses it to
     * fetch albums.
     */
    ExternalServiceHandler serviceHandler;
    private UploadAndShareTrigger uploadAndShareTrigger;
    private SourcePlugin sourcePlugin;
    private Vector<Long> itemsIds;
    /**
     * Null until updateDefaultPrivacy sets it or initBasicScreen copies the service's last used
     * privacy into it; once set it is kept across later initScreen calls.
     */
    private String defaultPrivacy;
    /**
     * Album preselected in the selector: taken from the service's last used album, replaced by
     * updateDefaultAlbum, or chosen by the album thread by matching ids, and left null when
     * nothing matches.
     */
    private Album defaultAlbum;

    // The list of albums available for this service and credentials
    private Vector albums;
    private Service service;
    /**
     * Static, so every instance shares it; -1 means no progress dialog is recorded.
     */
    private static int pDialogId = -1;
    
    /**
     * Newest album loader, kept so that initScreen can deprecate its callback before the screen is
     * rebuilt.
     */
    private RefreshAlbumsThread refreshAlbumsThread;

    /**
     * Contacts offered for the service, matched by name in getRecipientsToSend; cleared by
     * initScreen and after a successful share-via commit, and replaced wholesale by
     * setServiceRecipients.
     */
    private Vector serviceRecipients = new Vector();
    
    /**
     * Contacts the user has chosen or typed; setRecipient keeps them unique by contains, and
     * commit turns them into mail addresses.
     */
    private Vector<ContactShareViaService> recipients = new Vector<ContactShareViaService>();
    
    /**
     * Comma-separated names set through updateRecipientText; empty until then.
     */
    private String recipientText = "";

    /**
     * The executor, priority and type are only forwarded to the ExternalServiceHandler; the
     * trigger is created after the handler because it is given that handler.
     */
    public SendItemScreenController(Controller c, TaskExecutor executor,
                                    int sendTaskPriority, int sendTaskType) {
        this.controller = c;
        this.configuration  = c.getConfiguration();
        this.displayManager = c.getDisplayManager();
        this.localization   = c.getLocalization();
        this.serviceHandler = new ExternalServiceHandler(c, executor, sendTaskPriority, sendTaskType);
        this.uploadAndShareTrigger = new UploadAndShareTrigger(c, this.serviceHandler);
    }

    /** 
     * Transfer items to target service
     */
    public void sendItemsToService(Vector<Long> itemsIds, SourcePlugin source, Service service) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "sendItemsToService");
        }
        // Stored before the screen is shown so that initScreen and commitItemsToService, which
        // read these fields, find them set.
        this.service = service;
        this.sourcePlugin = source;
        this.itemsIds = itemsIds;
        try {
            // Show the send item screen
            displayManager.showScreen(Controller.SEND_ITEM_SCREEN_ID);
        } catch (Exception e) {
            // The access to the resource failed. Show a message
            Log.error(TAG_LOG, "Failed to show send item screen");
            // false selects the generic error text rather than the network one; sendItemsFailed
            // also hides the screen.
            sendItemsFailed(false);
        }
    }
    
    /** 
     * Complete the transfer of items to target service
     */
    protected void commitItemsToService() {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "commitItemsToService");
        }
        // The album and privacy are read from the screen at commit time, not from the stored
        // defaults.
        Album album = screen.getSelectedAlbum();
        String privacy = screen.getSelectedPrivacy();

        // Construct itemAttributes
        Vector itemAttributesAvailable = service.getSupportedItemAttributes();
        // Values come back in the order the service lists its supported attributes, with only
        // title and description producing entries.
        Vector<String> itemAttributes = getItemAttributes(itemAttributesAvailable);
        
        // Construct recipients
        Vector recipients = service.getServiceName().equals("mail") ? getRecipientsShareViaContact(getRecipients()) : NO_RECIPIENTS;

        // Start the upload and sharing
        uploadAndShareTrigger.start(itemsIds, service, album, itemAttributes, privacy, recipients, 0, sourcePlugin);
        // The sending message is shown on the screen before the screen is hidden.
        showSendingMessage();
        displayManager.hideScreen(screen);
    }

    /**
     * Picks the message key by service group, so a service name in neither list leaves the message
     * empty. With 3 items the localized text is chosen for the number 3 and then ${SERVICE_NAME}
     * is replaced by the service's display name.
     */
    private void showSendingMessage(){
        String message = "";
        if (isShareViaService(service))
            message = localization.getLanguageWithNumber("share_via_sending_message", sourcePlugin.getTag(), itemsIds.size());
        if (isSentToService(service))
            message = localization.getLanguageWithNumber("send_item_sending_message", sourcePlugin.getTag(), itemsIds.size());
        message = StringUtil.replaceAll(message, "${SERVICE_NAME}", this.service.getDisplayName());
        this.displayManager.showMessage(screen, message);
    }
    
    /**
     * Clears the offered service recipients, stops a running album load from reporting normally,
     * rebuilds the rows and then fills the album selector. Albums are fetched only on the first
     * start of a service that has albums; later starts pass the albums vector kept from before.
     */
    public void initScreen(boolean firstStartOfScreen) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "initScreen");
        }
        getServiceRecipients().clear();
        if (refreshAlbumsThread != null) {
            // Deprecate the callback so that it is not called and doesn't
            // interfere with the reloading
            refreshAlbumsThread.deprecateCallback();
        }
        // Rows are built before any album update, because updateAlbums writes into the selector
        // that initBasicScreen adds.
        initBasicScreen(firstStartOfScreen);

        // Account information, like the authentication token, can expire and hence it should be confirmed every time.
        // Anyway retrieving the list of albums could take some time and therefore we won't ask it every time
        if(firstStartOfScreen && service.hasAlbums()) {
            // A stored last used album becomes the only choice, avoiding a server round trip; with
            // none, a thread fetches the list.
            defaultAlbum = service.getLastUsedAlbum(); 
            if(defaultAlbum == null) {
                if(Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Default album is null. Load albums information from the server");
                }
                // No callback is notified on completion, and cancelling the wait closes the whole
                // screen.
                refreshAlbumsInformation(null, true);
            } else {
                // Fill all the fields with the defaults
                albums = new Vector();
                albums.add(defaultAlbum);
                updateAlbums(true);
            }
        } else {
            updateAlbums(true);
        }
    }

    /**
     * Each call creates and starts a new thread and replaces the reference, so only the newest
     * loader can be deprecated by initScreen.
     */
    public void refreshAlbumsInformation(RefreshCompletedCallback callback, boolean closeScreenOnCancel) {
        refreshAlbumsThread = new RefreshAlbumsThread(callback, closeScreenOnCancel);
        refreshAlbumsThread.start();
    }
    
    /**
     * Kept only in memory, unlike updateDefaultPrivacy, which also stores the choice in the
     * service.
     */
    public void updateDefaultAlbum(Album album) {
        defaultAlbum = album;
    }

    /**
     * Stored on the service as well so that later screens for this service start from this
     * privacy.
     */
    public void updateDefaultPrivacy(String privacy) {
        defaultPrivacy = privacy;
        service.setLastUsedItemPrivacyType(privacy);
    }

    /**
     * Adds rows by service name: mms gets a recipient field, mail gets a recipient field and a
     * subject, every service except mail gets a description; the album and privacy selectors
     * depend on the service's flags. reloadContent is only written to the log.
     */
    private void initBasicScreen(boolean reloadContent) {

        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "initBasicScreen: " + reloadContent);
        }
        // The count of tuples found in the source's metadata table, not itemsIds.size(), chooses
        // the plural form of the strings below.
        Vector<Tuple> itemsTuples = MediaMetadataUtils.retrieveItemsTuples(itemsIds,this.sourcePlugin.getMetadataTable());
        
        // Set account infos
        String accountInfo;
        // The mms text has no placeholders; mail substitutes only the service name; other services
        // substitute both the account name and the service name.
        if (this.service.getServiceName().equals("mms")) {
            localization.getLanguage("send_item_mms_title"); // TODO: Title can be removed
            accountInfo = localization.getLanguage("senditem_to_recipient_tapmessage");
        }else if (this.service.getServiceName().equals("mail")) {
            localization.getLanguage("send_item_mail_title"); // TODO: Title can be removed
            accountInfo = localization.getLanguageWithNumber("send_item_account_info_recipients", sourcePlugin.getTag(), itemsTuples.size());
            accountInfo = StringUtil.replaceAll(accountInfo, "${SERVICE_NAME}", this.service.getDisplayName());
        } else {
            String title = localization.getLanguage("send_item_title");
            StringUtil.replaceAll(title, "${SERVICE_NAME}", this.service.getDisplayName()); // TODO: Title can be removed

            // Set account info
            accountInfo = localization.getLanguageWithNumber("send_item_account_info", sourcePlugin.getTag(), itemsTuples.size());
            accountInfo = StringUtil.replaceAll(accountInfo, "${ACCOUNT_NAME}", this.service.getAccountName());
            accountInfo = StringUtil.replaceAll(accountInfo, "${SERVICE_NAME}", this.service.getDisplayName());
        }
        screen.setAccountInfo(accountInfo, service.getIcon());

        // Set "Terms of Use" information
        String terms = localization.getLanguageWithSource("send_item_terms", sourcePlugin.getTag());
        // The localized terms label replaces ${TERMS_OF_USE} and is also passed to the screen on
        // its own together with the customization's terms URL.
        terms = StringUtil.replaceAll(terms, "${TERMS_OF_USE}", localization.getLanguage("send_item_terms_of_use"));
        screen.setTermsInfo(terms,
                            localization.getLanguage("send_item_terms_of_use"),
                            controller.getCustomization().getTermsAndConditionsUrl());
        
        // Add the TO field if the service is MMS
        if (service.getServiceName().equals("mms"))
            screen.addToRecipient("mms");
        
        // Add the TO field if the service is Mail
        if (service.getServiceName().equals("mail")) {
            screen.addToRecipient("mail");
            screen.addSubject(sourcePlugin, itemsTuples);
        }
        
        // Add the description row if the service isn't mail
        if(!service.getServiceName().equals("mail")){
            screen.addDescription();
        }
        
        // If the service manages albums, set the album selector
        if(service.hasAlbums() && !(service.getServiceName().equals("facebook") && (sourcePlugin.getId() == 128))) {
            screen.addAlbumSelector();
        }

        if(service.hasPrivacy()) {
            // If the privacy is not set explicitly, use the last privacy used.
            if (defaultPrivacy == null) {
                defaultPrivacy = service.getLastUsedItemPrivacyType();
            }
            // The selector lists the service's privacy types with defaultPrivacy preselected.
            screen.addPrivacySelector(service.getItemPrivacyTypes(), defaultPrivacy);
        }
        
        screen.addItemsThumbnails(itemsTuples);
    }

    /**
     * Pushes the current albums and default album into the screen's selector; called from
     * initScreen and from the album thread after a successful load.
     */
    protected void updateAlbums(boolean updateOnlySelector) {
        screen.updateAlbums(albums, defaultAlbum);
    }

    protected void showProgressDialog(String message, final Runnable onCancelAction) {
        // The returned id is remembered so hideProgressDialog can dismiss it; showing a second
        // dialog overwrites the first one's id.
        pDialogId = displayManager.showProgressDialog(screen, message, onCancelAction);
    }
    
    protected void hideProgressDialog() {
        // Does nothing when no dialog is recorded, so a second call after a dismissal has no
        // effect.
        if (pDialogId != -1) {
            displayManager.dismissProgressDialog(screen, pDialogId);
            pDialogId = -1;
        }
    }

    public void showNoMailForSelectedContact() {
        String message = localization.getLanguage("share_via_email_recipient_without_email_in_address_book");
        this.displayManager.showMessage(screen, message);
    }

    /**
     * Needs at least one entry, because the first supplies the contact's name and is pre-checked.
     * Each email attribute becomes one choice; the listener gets the same checkedChoices array the
     * dialog uses, so toggles show up in it. A contact with two emails gives two choices with the
     * first checked.
     */
    public void setRecipientFromEmailsOfSelectedContact(Vector<ContactShareViaService> contactEmails) {
        String message = contactEmails.get(0).getName() + " have multiple Email, please choose which to import:";
        String okButtonLabel = localization.getLanguage("dialog_continue");
        String cancelButtonLabel = localization.getLanguage("dialog_cancel");
        String choices[] = new String[contactEmails.size()];
        boolean checkedChoices[] = new boolean[choices.length];
        for (int i = 0; i < contactEmails.size(); i++) {
            ContactShareViaService contact = contactEmails.get(i);
            choices[i] = contact.getAttribute();
        }
        checkedChoices[0]=true;
        ContactEmailsClickListener listener = new ContactEmailsClickListener(checkedChoices, contactEmails, this.screen);
        this.displayManager.promptMultiChoiceSelection(screen, message, okButtonLabel, cancelButtonLabel, choices, checkedChoices, listener);
    }

    /**
     *  Creates a new ThumbnailView for the given item Tuple.
     *
     * @param itemTuple
     * @return a ThumbnailView
     */
    public ThumbnailView createThumbnailView(Tuple itemTuple) {
        ThumbnailView thumbView = sourcePlugin.createSummaryThumbnailView(screen);
        // Marks are switched off on the summary view before the item is bound to it.
        thumbView.setMarksEnabled(false);
        thumbView.setItem(itemTuple);
        return thumbView;
    }
    
    public void setScreen(SendItemScreen screen) {
        this.screen = screen;
    }
    
    /**
     * Shows the network or generic error text with the service's display name, then hides the
     * screen, ending the send flow.
     */
    private void sendItemsFailed(boolean networkError) {
        String message;
        if(networkError) {
            message = localization.getLanguage("send_item_network_error_message");
        } else {
            message = localization.getLanguage("send_item_generic_error_message");
        }
        message = StringUtil.replaceAll(message, "${SERVICE_NAME}", service.getDisplayName());
        displayManager.showMessage(screen, message);
        displayManager.hideScreen(screen);
    }
    
    private Vector<String> getItemAttributes(Vector<String> itemAttributesAvailable) {
        // Only title and description produce a value; the other known
        // attributes (tags, safety_level, content_type, hidden, location)
        // are ignored
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "itemAttributesAvailable for this service: " + itemAttributesAvailable.toString());
        }
        
        // For mail with supported attributes [title, tags, description], the result is [subject,
        // "bodyPlaceholder"].
        Vector<String> committedItemAttributes = new Vector<String>();
        
        for (int j = 0; j < itemAttributesAvailable.size(); j++) {
            if (itemAttributesAvailable.elementAt(j).equals("title")) {
               if (this.service.getServiceName().equals("mail")) {
                   // For mail the title is the subject the user typed.
                   committedItemAttributes.addElement(screen.getSubject());
               } else if (this.service.getServiceName().equals("facebook")) {
                   // For facebook the title is filled from the description field; other services
                   // send an empty title.
                   committedItemAttributes.addElement(screen.getDescription());
               } else {
                   committedItemAttributes.addElement("");
               }
            }
            if (itemAttributesAvailable.elementAt(j).equals("description")) {
                if (this.service.getServiceName().equals("mail")) {
                    // Mail sends a fixed placeholder body instead of a description.
                    committedItemAttributes.addElement("bodyPlaceholder");
                } else {
                    committedItemAttributes.addElement(screen.getDescription());
                }
            }
            if (itemAttributesAvailable.elementAt(j).equals("tags")) {
            }
            if (itemAttributesAvailable.elementAt(j).equals("safety_level")) {
            }
            if (itemAttributesAvailable.elementAt(j).equals("content_type")) {
            }
            if (itemAttributesAvailable.elementAt(j).equals("hidden")) {
            }
            if (itemAttributesAvailable.elementAt(j).equals("location")) {
            }
        }
        
        return committedItemAttributes;
    }
    
    /**
     * Splits recipientText on commas and, for each name, adds the attribute of every offered
     * contact whose name equals it exactly. "Ann,Bob" with contacts Ann(a@x) and Bob(b@x) gives
     * [a@x, b@x]; names are not trimmed, so "Ann, Bob" matches only Ann.
     */
    public Vector getRecipientsToSend(Vector serviceRecipients){
        Vector out = new Vector(serviceRecipients.size());
        String[] names = recipientText.split(",");
        if (names.length > 0){
            for (int j = 0; j < names.length; j++) {
                String name = names[j];
                for (int i = 0; i < serviceRecipients.size(); i++) {
                    ContactShareViaService contact = (ContactShareViaService) serviceRecipients.get(i);
                    if (name.equals(contact.getName())) {
                        out.add(contact.getAttribute());
                    }
                }
            }
        }
        return out;
    }
    
        
    public Vector getRecipientsMailToSend(String recipientsText){
        String[] recipients = recipientsText.replaceAll("[ <>]", ",").split(",");
        Vector out = new Vector();
        if (recipients.length > 0){
            for (int i = 0; i < recipients.length; i++) {
                String mail = recipients[i];
                if (StringUtil.isValidEmail(mail) && !out.contains(mail)) {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "mail achived and validated: " + mail);
                    }
                    out.add(mail);
                }
            }
        }
        return out;
    }
    
    /**
     * Turns contacts into their attribute strings, keeping only valid and unique emails in order;
     * invalid ones are logged and dropped, and an empty input gives an empty vector.
     */
    public Vector getRecipientsShareViaContact(Vector<ContactShareViaService> contacts) {
        int arraySize = contacts.size();
        Vector out = new Vector();
        if (arraySize > 0) {
            for (int i = 0; i < arraySize; i++) {
                String mail = contacts.get(i).getAttribute();
                if (StringUtil.isValidEmail(mail) && !out.contains(mail)) {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "mail achived and validated: " + mail);
                    }
                    out.add(mail);
                } else {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "mail not valid: " + mail);
                    }
                }
            }
        }
        return out;
    }
    
    public void updateRecipientText(String recipientText) {
        this.recipientText = recipientText;
    }
    
    public void setRecipient(ContactShareViaService recipient) {
        if (recipients == null) {
            recipients.add(recipient);
        }
        else {
            // Duplicates are found through contains, so choosing the same contact twice leaves one
            // entry.
            if (!recipients.contains(recipient)) {
                recipients.add(recipient);
            }
        }
    }
    
    /**
     * Adds each contact in order through the single-contact setRecipient, so duplicates against
     * existing entries and within the argument are dropped.
     */
    public void setRecipient(Vector<ContactShareViaService> recipients) {
        if (this.recipients == null){
            this.recipients.addAll(recipients);
        }
        else {
            int arraySize = recipients.size();
            for(int i=1; i<=arraySize; i++){
                setRecipient(recipients.get(i-1));            
            }
        }
    }
    
    /**
     * Returns the live vector, which sendItems clears and isRecipientValid extends.
     */
    public Vector<ContactShareViaService> getRecipients() {
        return recipients;
    }

    public Vector getServiceRecipients() {
        return serviceRecipients;
    }

    public void setServiceRecipients(Vector serviceRecipients) {
        this.serviceRecipients = serviceRecipients;
    }

    // Start commit items
    public void sendItems() {
        // Without a connection nothing is sent and the no-connection text is handed to the display
        // manager. Send-to services commit at once. Share-via services check, in order, a
        // non-empty recipient field, valid recipients and a non-empty subject; the first failed
        // check shows its message and stops.
        if (isConnectionAvailableOrDisplayMessage()) {
            // Check if the selected service is one of SENT_TO_SERVICES
            if (isSentToService(service))
                commitItemsToService();
            // Check is the selected service is a ShareVia Service
            if (isShareViaService(service)) {
                String recipientUserInsert = this.screen.getToRecipients();
                String subjectUserInsert = this.screen.getSubject();
                if (StringUtil.isNullOrEmpty(recipientUserInsert)) {
                    String message = localization.getLanguage("share_via_recipient_empty");
                    displayManager.showMessage(screen, message);
                } else {
                    // Validation must run before commit because it also adds typed email addresses
                    // to the recipients that commit reads.
                    if (!isRecipientValid(recipientUserInsert)) {
                        String message = localization.getLanguage("share_via_recipient_wrong");
                        displayManager.showMessage(screen, message);
                    } else {
                        if (StringUtil.isNullOrEmpty(subjectUserInsert)) {
                            String message = localization.getLanguage("share_via_subject_empty");
                            message = StringUtil.replaceAll(message, "${SERVICE_NAME}", this.service.getDisplayName());
                            displayManager.showMessage(screen, message);
                        } else {
                            commitItemsToService();
                            // Clearing does not touch what the trigger received, since commit
                            // built a separate vector of addresses.
                            serviceRecipients.clear();
                            getRecipients().clear();
                        }
                    }
                }
            }
        }
    }
    
    private boolean isConnectionAvailableOrDisplayMessage() {
        return this.displayManager.isConnectionAvailableOrDisplayMessage(screen, localization.getLanguage("no_connection_toast"));
    }

    public boolean isRecipientValid(String recipientUserInsert){
        Vector<String> recipientsPresentsInList = new Vector<String>(getRecipients().size());
        int i;
        for (i = 0; i< getRecipients().size(); i++) {
            recipientsPresentsInList.add(getRecipients().get(i).getAttribute());
        }
        String[] token = recipientUserInsert.toString().split(" ");
        boolean recipientsValidated = false;
        for (i = 0; i < token.length; i++) {
            if (StringUtil.isValidEmail(token[i]) && !recipientsPresentsInList.contains(token[i])){
                ContactShareViaService recipientUserManualInserted = new ContactShareViaService(token[i], token[i]);;
                setRecipient(recipientUserManualInserted);
            }
            // Rebuilt for each token so that a contact added for this token is included.
            Vector<String> namePresentsInList = new Vector<String>(getRecipients().size());
            for (int j = 0; j< getRecipients().size(); j++) {
                String[] nameWithSpace = getRecipients().get(j).getName().split(" ");
                if (nameWithSpace.length > 1) {
                    for (int z = 0; z < nameWithSpace.length; z++) {
                        namePresentsInList.add(nameWithSpace[z]);
                    }
                }else{
                    namePresentsInList.add(getRecipients().get(j).getName());
                }
            }
            if (namePresentsInList.contains(token[i]))
                recipientsValidated = true;
            else {
                recipientsValidated = false;
                break;
            }        
        }
        return recipientsValidated;
    }
    /**
     * Exact, case-sensitive comparison of the service name with each entry.
     */
    private boolean isSentToService(Service s){
        for (int i = 0; i < SENT_TO_SERVICES.length; i++) {
            if (SENT_TO_SERVICES[i].equals(s.getServiceName()))
                return true;
        }
        return false;
    }

    private boolean isShareViaService(Service s){
        for (int i = 0; i < SHARE_VIA_SERVICES.length; i++) {
            if (SHARE_VIA_SERVICES[i].equals(s.getServiceName()))
                return true;
        }
        return false;
    }

    /**
     * Collects the emails the user chooses among those of a contact.
     */
    private class ContactEmailsClickListener implements DisplayManager.MultipleSelectionClickListener{
         /**
          * The dialog's own checked array, so index i follows the i-th email.
          */
         private boolean[] choices;
         private Vector<ContactShareViaService> contactEmails;
         private SendItemScreen screen;
        public ContactEmailsClickListener(boolean[] choices, Vector<ContactShareViaService> contactEmails,
                     SendItemScreen screen){
            this.choices = choices;
            this.contactEmails = contactEmails;
            this.screen = screen;
        }
        public void onSelectionClick(Object dialog, int whichButton, boolean isChecked) {
            // whichButton is used directly as the index of the toggled email.
            choices[whichButton] = isChecked;
            Log.trace(TAG_LOG, "is checked?: " + isChecked);
        }
        /**
         * Collects the checked emails, adds them through setRecipient so duplicates are dropped,
         * then has the screen redraw its chips.
         */
        public void onPositiveButtonClick(Object dialog) {
            Vector<ContactShareViaService> contactsToImport = new Vector<ContactShareViaService>();
            for (int i = 0; i < contactEmails.size(); i++) {
                if (choices[i]){
                    contactsToImport.add(contactEmails.get(i));
                }
            }
            setRecipient(contactsToImport);
            screen.addChips();
        }
        public void onNegativeButtonClick(Object dialog) {
            // Nothing to do
        }
    }
   
    /**
     * Called by the album thread after its load ends unless the wait was cancelled; the flag is
     * true if initScreen deprecated the load in the meantime.
     */
    public interface RefreshCompletedCallback {
        public void refreshCompleted(boolean callbackDeprecated);
    }

    protected static class ActionBarIds {
        public static final int DONE = 1;
    }
    
    /**
     * This class is responsible of launching the Thread that takes care of
     * reloading the albums from the server
     *
     */
    private class RefreshAlbumsThread extends Thread {
        private final String TAG_LOG = RefreshAlbumsThread.class.getSimpleName();
        
        // Used to synchronize accesses to the callback. This is done to
        // guarantee that when the callback is deprecated of executed it is also
        // the most up to date and not changed in the mean time
        private final Object callbackLock = new Object();
        private RefreshCompletedCallback callback;
        /**
         * Set by the progress dialog's cancel action; once true, the thread skips its result
         * handling and the callback.
         */
        private boolean cancelled = false;
        private boolean deprecated = false;
        private boolean closeScreenOncancel;
        
        public RefreshAlbumsThread(RefreshCompletedCallback callback, boolean closeScreenOncancel) {
            this.callback = callback;
            this.closeScreenOncancel = closeScreenOncancel;
        }
        
        /**
         * Clears albums and the default album first, fetches the list, and then picks as default
         * the album whose id equals the last used album's id. Unless cancelled, it hides the
         * dialog and either updates the selector or shows an error. The callback runs in finally,
         * whether the load succeeded or failed.
         */
        public void run() {
            String lastUsedAlbumId = null;
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Refreshing albums information");
            }
            albums = new Vector();
            defaultAlbum = null;
            
            try {
                reloadAlbumsStarted();
                // A failure here skips the default-album search and goes to the error path.
                albums = serviceHandler.getServiceAlbums(service);

                // Get the last used album (if any)
                // Check if there is a default album
                Album lastAlbum = service.getLastUsedAlbum();
                if(lastAlbum != null) {
                    lastUsedAlbumId = lastAlbum.getId();
                }
                
                if(lastUsedAlbumId != null) {
                    // With last used id "7" and albums with ids 3 and 7, album 7 becomes the
                    // default; when no id matches, it stays null.
                    for(int i=0; i<albums.size(); ++i) {
                        Album album = (Album)albums.elementAt(i);
                        if(lastUsedAlbumId.equals(album.getId())) {
                            defaultAlbum = album;
                        }
                    }
                }
                reloadAlbumsSucceded();
            } catch(Exception ex) {
                // The access to the resource failed. Show a message
                Log.error(TAG_LOG, "Failed to retrieve albums from the server", ex);
                // IOException selects the network error message; any other exception selects the
                // generic one.
                reloadAlbumsFailed(ex instanceof IOException);
            } finally {
                // Holding the lock means deprecateCallback cannot change the flag between reading
                // it and calling back.
                synchronized(callbackLock) {
                    if(callback != null && !cancelled) {
                        callback.refreshCompleted(deprecated);
                    }
                }
            }
        }
        
        /**
         * Only marks the load; the callback still runs but receives true.
         */
        public void deprecateCallback() {
            synchronized(callbackLock) {
                deprecated = true;
            }
        }
        
        private void reloadAlbumsStarted() {
            // Cancelling marks the load so its result is ignored, and closes the screen when the
            // thread was started with closeScreenOncancel, as initScreen does.
            Runnable onCancelAction = new Runnable() {
                public void run() {
                    cancelled = true;
                    if (closeScreenOncancel) {
                        displayManager.hideScreen(screen);
                    }
                }
            };
            String message = localization.getLanguage("message_please_wait");
            // Show the wait message
            showProgressDialog(message, onCancelAction);
        }
        
        private void reloadAlbumsFailed(boolean networkError) {
            // Nothing is shown if the user already cancelled; otherwise sendItemsFailed also hides
            // the screen.
            if(!cancelled) {
                hideProgressDialog();
                sendItemsFailed(networkError);
            }
        }
        private void reloadAlbumsSucceded() {
            // false is passed as updateOnlySelector after albums come from the server.
            if(!cancelled) {
                hideProgressDialog();
                updateAlbums(false);
            }
        }
    }
}
