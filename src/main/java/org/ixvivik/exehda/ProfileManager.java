package org.ixvivik.exehda;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.ixvivik.util.xml.XmlElement;

/**
 * A ProfileManager is responsable for managing of a collection of
 * profiles.  It provides methods to select a profile and to acess specific
 * profile settings.
 *
 * The profile definition is genericaly described in the class Profile.
 */
public class ProfileManager {
	
	/**
	 * An unknown profile or an empty list yields an empty enumeration. Empty tokens between commas
	 * are skipped.
	 */
	public Enumeration getBootstrapServices(String profileName) {
		Profile p = profileName==null ? null : (Profile)profiles.get(profileName);
		return new StringTokenizer(p==null ? "" : p.getBootstrapServices(), ",", false);		
	}
	
	public String getServiceProperty(String profileName, String serviceName, String propName) {
		Profile p = profileName==null ? null : (Profile)profiles.get(profileName);
		return p==null? null : p.getServiceProperty(serviceName, propName);
	}
	
	/**
	 * Reads from the profile that ServiceManager marked active at bootstrap.
	 */
	public String getServiceProperty(String serviceName, String propName) {
		String activeProfileName = Exehda.getActiveProfile();
		return getServiceProperty(activeProfileName, serviceName, propName);
	}
	
	public String getProperty(String profileName, String propName) {
		Profile p = profileName==null ? null : (Profile)profiles.get(profileName);
		return p==null? null : p.getProperty(propName);
	}
	
	public String getProperty(String propName) {
		String activeProfileName = Exehda.getActiveProfile();
		return getProperty(activeProfileName, propName);
	}
	
	/** The argument `profileData` is a XmlElement describing the profile
     * as in the example:
	 *
	 * <!ELEMENT   PROFILE      (SERVICE|PROP)* >
	 * <!ATTLIST   PROFILE      name       CDATA      #REQUIRED >
	 * 
	 * <!ELEMENT   SERVICE      (PROP)* >
	 * <!ATTLIST   SERVICE      name       CDATA      #REQUIRED  >
	 * <!ATTLIST   SERVICE      impl       CDATA      #REQUIRED  >
	 * <!ATTLIST   SERVICE      loadPolicy (none|boot)            >
	 * 
	 * <!ELEMENT   PROP     >
	 * <!ATTLIST   PROP     name       CDATA      #REQUIRED >
	 * <!ATTLIST   PROP     value      CDATA      #REQUIRED >
	 * 
     */
	public void addProfileData(XmlElement profileData) {
		// Elements other than PROFILE are ignored silently.
		if( !"PROFILE".equals(profileData.getTag()) )
			return;
		
		// A profile without a name is stored as "noname"; a later profile with the same name
		// replaces it.
		Profile profile = new Profile(profileData.getAttribute("name", "noname"));
		
		XmlElement elem;
		for(Enumeration profEnum = profileData.getChildren();
				profEnum.hasMoreElements(); )
		{
			if( "SERVICE".equals( (elem=(XmlElement)profEnum.nextElement()).getTag() ))
			{				
				XmlElement service = elem;
				// A SERVICE without a name attribute stores its keys under the literal "null".
				String serviceName = service.getAttribute("name", null);
				profile.setServiceProperty(serviceName, "impl", service.getAttribute("impl", "none"));
				profile.setServiceProperty(serviceName, "loadPolicy", service.getAttribute("loadPolicy", "none"));
				
				XmlElement prop;
				// PROP children are written after the attributes, so a PROP named impl or
				// loadPolicy overrides them.
				for(Enumeration propEnum = service.getChildren(); propEnum.hasMoreElements(); )					
				{
					if( !"PROP".equals( (prop=(XmlElement)propEnum.nextElement()).getTag() )) continue;
					
					profile.setServiceProperty(serviceName,
					prop.getAttribute("name", ""), prop.getAttribute("value", ""));
				}
				
				// The policy is read back after the PROPs, so an overriding loadPolicy PROP also
				// decides whether the service boots.
				String loadPolicy = profile.getServiceProperty(serviceName, "loadPolicy");
				if("boot".equals(loadPolicy))
					profile.addBootstrapService(serviceName);
			}			
			else if("PROP".equals(elem.getTag()))
				profile.setProperty(elem.getAttribute("name", ""), elem.getAttribute("value", ""));
		}
		
		profiles.put(profile.getProperty("name"), profile);
	}

	/** removes all data from the informed profile */
	public void removeProfileData(String profileName) {
		profiles.remove(profileName);		
	}

	private Hashtable profiles;	
	
	public ProfileManager() {
		profiles = new Hashtable();
	}

}
