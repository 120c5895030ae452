/*
 * Holds the set of addresses that receive license-expiry mail, loads it from and saves it to the
 * config store, and sends the expiry notice through LicenseExpiryMailer. The set lives in a
 * volatile field that is only ever replaced by a new immutable set, so readers see the old or the
 * new set whole. init should run before use to load the stored addresses; until then, or when none
 * are stored, the set is empty and sendMail sends nothing.
 */
package com.melritix.lanet.server.core.license;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.license.LicenseExpiryMailer;
import com.melritix.lanet.commons.email.Address;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class LicenseExpirationNotificationSevice {

	
	private volatile ImmutableSet<String> emailAddresses = CollectionUtils.emptyImmutableSet();
	private final PropNodeStore configStore;
	private final LicenseExpiryMailer licenseExpiryMailer;

	public LicenseExpirationNotificationSevice(PropNodeStore configStore, LicenseExpiryMailer licenseExpiryMailer){
		ValidationUtils.checkAllNull(configStore, licenseExpiryMailer);	

		this.configStore = configStore;
		this.licenseExpiryMailer = licenseExpiryMailer;		
	}
	
	public void init() throws PropNodeStoreException{

		configStore.perform(root -> {
			
			// Stored layout: licenseExpiryNotification/emailAddresses, with one child per address
			// whose node name is the address itself.
			if (root.hasChild("licenseExpiryNotification")) {
				ImmutableSetBuilder<String> eAddresses = new ImmutableSetBuilder<>();

				PropNode licenseExpiryNotificationRootNode = root.getChild("licenseExpiryNotification");
				PropNode addressesNode = licenseExpiryNotificationRootNode.getChild("emailAddresses");
				
				for (PropNode addressNode : addressesNode.getChildren()) {					
					eAddresses.add(addressNode.getName());
				}
				emailAddresses = eAddresses.freeze();
			}
			return null;
		});
	}
	
	public void setNotificationEmailAddresses(final Set<String> reqEmailAddresses) throws PropNodeStoreException {

		ValidationUtils.checkNull(reqEmailAddresses);
			
		final ImmutableSet<String> eAddresses = CollectionUtils.toImmutableSet(reqEmailAddresses);
		// Written to the store before the field is swapped, so a store failure leaves the
		// in-memory set unchanged.
		writeServerConfForLicenseExpiry(eAddresses);		
		emailAddresses = eAddresses;
	}
	
	private void writeServerConfForLicenseExpiry(final ImmutableSet<String> reqEmailAddresses) throws PropNodeStoreException {

		ValidationUtils.checkNull(reqEmailAddresses);
			
		configStore.perform(root -> {
			if (root.hasChild("licenseExpiryNotification")) {
				// Removed and rebuilt so that addresses missing from the new set are dropped from
				// the store.
				root.removeChild("licenseExpiryNotification");
			}
			PropNode notificationRootNode = root.addChild("licenseExpiryNotification");
			PropNode emailAddressesRootNode = notificationRootNode.addChild("emailAddresses");
			reqEmailAddresses.forEach(emailAddressesRootNode::addChild);					
			return null;
		});
	}
	
	
	public Set<String> getLicenseExpiryConfiguration(){
		return emailAddresses;
	}
	
	public void sendMail(long licenseExpiryRemainingDays) {

        // Each stored string is turned into an Address for the recipient list; with no addresses
        // configured the mailer is not called.
        if(( emailAddresses != null ) && (emailAddresses.size() > 0) ) {
        	final List<Address> toAddresses = emailAddresses.stream().map(Address::new).collect(Collectors.toList());
        	licenseExpiryMailer.sendMail(licenseExpiryRemainingDays, toAddresses);            
        }
    }

}
