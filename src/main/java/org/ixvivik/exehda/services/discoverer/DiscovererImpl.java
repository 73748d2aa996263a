package org.ixvivik.exehda.services.discoverer;

import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.ixvivik.exehda.AttributeSimpleMatchConstraint;
import org.ixvivik.exehda.CompositeResourceConstraint;
import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.HostId;
import org.ixvivik.exehda.ResourceName;
import org.ixvivik.exehda.services.AbstractService;
import org.ixvivik.exehda.services.CellInformationBase;
import org.ixvivik.exehda.services.Discoverer;
import org.ixvivik.exehda.services.Worb;
import org.ixvivik.util.xml.XmlElement;

public class DiscovererImpl extends AbstractService implements Discoverer, Runnable {
	
	static final String CIB_ATT_DISCOVERER_CONTACT = "contactAddress";
	
	CellInformationBase cib;
	Hashtable resources;
	
	boolean running;
	
	public void start() throws Exception {
		resources = new Hashtable();
		
		running = true;
		
		// try to register the discoverer
		Worb worb = (Worb)Exehda.getService("worb");
		
		String contact = worb.exportService(this, Discoverer.class, "discoverer");
		
		cib = (CellInformationBase)Exehda.getService("cib");
		
		ResourceName rn = new ResourceName("service", "discoverer", HostId.getLocalHost().getCell().toNameSpace() );
		cib.addResource(rn);
		cib.setAttribute(rn, CIB_ATT_DISCOVERER_CONTACT, contact);
		cib.setAttribute(rn, "service", "discoverer");
		
		// the lease sweeper
		Thread sweeper = new Thread(this, "discoverer-sweeper");
		sweeper.setDaemon(true);
		sweeper.start();
	}
	public void stop() throws Exception {
		running = false;
	}
	
	
    public ResourceDescriptor[] find(Query q) {
		
    	// Scope 0 selects from this host's namespace only, and scope 2 from every namespace the
    	// cell base knows. Scope 1 and negative scopes fall through and find nothing.
    	if (q.getScope() == 0) {

    		ResourceName[] rns = cib.select(q, HostId.getLocalHost().toNameSpace(), -1);
    		
    		return makeResourceDescriptors(rns);
    		
    	} else if (q.getScope() == 2) {
    		// try to somehow find all resources known to this cell
    		ResourceName[] rns = cib.select(q, null, -1);
    		
    		return makeResourceDescriptors(rns);
    		
    	} else if (q.getScope() > 2) {
    		// Scope 3 asks the direct neighbors, scope 4 also their neighbors, and so on:
    		// cellScope is the number of rounds outward from this cell.
    		return findInOtherCells(q.getScope() - 2, q);
    	}
    	
		return new ResourceDescriptor[0];
	}
    
    // scope is cellScope, i.e. 0 -> use this cell, 1 -> use this cell and neighbors, ...
    private ResourceDescriptor [] findInOtherCells(int cellScope, Query q) {
    	List found = new LinkedList();
    	Hashtable visited = new Hashtable();
    	int quantos;
    	
    	quantos = 0;    	
    	
    	String xml = q.getXmlQuery();
    	q = new Query(xml);
    	// The forwarded query is rebuilt from its XML with scope 2, so a remote discoverer answers
    	// only from its own cell and never starts a walk of its own.
    	q.setScope(2); // to make sure that the Discoverer from the other cells don't get confused
    	ResourceDescriptor [] rd = find(q);
    	quantos += rd.length;
    	found.add(rd);
    	
    	ResourceName [] currentCells = cib.selectByType("neighbor", HostId.getLocalHost().getCell().toNameSpace(), -1);
    	String [] currentCellsAddress = new String[currentCells.length]; 
    	
    	for (int i=0; i < currentCells.length; i++) {
    		currentCellsAddress[i] = cib.getAttribute(currentCells[i], CIB_ATT_DISCOVERER_CONTACT);
    	}
    	// A cell asked is marked by its cell namespace, and this cell is already done.
    	visited.put(HostId.getLocalHost().getCell().toNameSpace(), "");
    	
    	
    	// now ask the neighboring cells and get the neighbors
    	Worb worb = (Worb)Exehda.getService("worb");
    	
    	while (cellScope > 0) {
    		List newCellList = new LinkedList();
    		List newCellAddressList = new LinkedList();
    		
    		for (int i=0; i < currentCells.length; i++) {
		    	// Neighbors are keyed by their contact address (every cell names its own neighbors
		    	// static#0, static#1, ...). Marking them before asking them keeps later rounds from
		    	// queueing the same cell twice.
		    	visited.put(currentCellsAddress[i], "");
		    	
			    	
			    String contact = currentCellsAddress[i]; // lookup the address of the discoverer in that cell
		    		
		    	
		    	CellInformationBase cibCell = (CellInformationBase)worb.lookupService(contact, CellInformationBase.class);
		    	
		    		
		    	CompositeResourceConstraint csc = new CompositeResourceConstraint();
		    	csc.addConstraint(new AttributeSimpleMatchConstraint("service", "discoverer"), false);
		    	csc.addConstraint(new AttributeSimpleMatchConstraint( "TYPE", "service"), false);
		    	
		    	ResourceName [] drns;
		    	
		    	try {
		    		drns= cibCell.select(csc, null, -1);
		    	} catch(Exception e) {
		    		log(3000, "findInOtherCells()", e); // network problems ... lets carry on
		    		drns = new ResourceName[0];
		    	}
		    		
		    	// Only the first discoverer registered in the remote cell is asked. A cell that
		    	// has none, whose lookup failed, or that was already asked (under another address),
		    	// adds nothing to the result.
		    	if (drns != null && drns.length > 0 && !visited.containsKey(drns[0].getNameSpace())) {
		    		visited.put(drns[0].getNameSpace(), "");
		    		contact = cibCell.getAttribute(drns[0], CIB_ATT_DISCOVERER_CONTACT);
		    		Discoverer rDiscoverer = (Discoverer)worb.lookupService(contact, Discoverer.class);
		    			
		    		// null when the worb cannot resolve the address (a host of a cell that the
		    		// cell base does not reach): that cell adds nothing either
		    		if (rDiscoverer != null) {
		    			rd = rDiscoverer.find(q);
		    			quantos += rd.length;
		    			found.add(rd);
		    		}
		    	
		    	}
	    			
    		}
    		cellScope--;
    		// The neighbor lists are only fetched when another round will follow, which saves
    		// remote calls on the last step.
    		if (cellScope > 0) { // if we already reached the last step don't do the followin
    			// get neighbors of this cell
    			// for each currect cell
    			for (int i=0; i < currentCells.length ; i++) {
    	    		// acquire a remote cibref
    				// the address kept with the cell: cells beyond the first ring are neighbors of
    				// remote cells, which this cell base does not hold
    				String contactAddress = currentCellsAddress[i];
    				
    				CellInformationBase cibCell = (CellInformationBase)worb.lookupService(contactAddress, CellInformationBase.class);
    				
    				ResourceName [] newCells;
    				try {
    					newCells = cibCell.selectByType("neighbor", null, -1);
    				} catch(Exception e) {
    		    		log(3000, "findInOtherCells()", e); // network problems ... lets carry on
    		    		newCells = new ResourceName[0];
    				}
    		    		
    				for (int j=0; newCells != null && j < newCells.length ; j++) {
    					String newCellAddress = cibCell.getAttribute(newCells[j], CIB_ATT_DISCOVERER_CONTACT);
    					if (newCellAddress != null && !visited.containsKey(newCellAddress)) {
    						newCellList.add(newCells[j]);
    						newCellAddressList.add(newCellAddress);
    					
    						// Marking a neighbor as soon as it is queued also drops duplicates
    						// that arrive within the same round from different cells.
    						visited.put(newCellAddress, "");
    					}
    				}
    	    	}
    			// Every reachable cell has already been visited, so the walk ends early even if
    			// cellScope is not yet used up.
    			if (newCellList.size() == 0) { // no new cells were found (all were covered)
    				break;
    			}
    			
    			// The lists are copied into arrays in step, so currentCellsAddress[i] stays the
    			// contact of currentCells[i].
    			currentCells = new ResourceName[newCellList.size()];
    			currentCellsAddress = new String [newCellList.size()];
    			
    			Iterator it = newCellList.iterator();
    			Iterator it2 = newCellAddressList.iterator();
    			for (int i=0; it.hasNext();i++) {
    				currentCells[i] = (ResourceName)it.next();
    				currentCellsAddress[i] = (String)it2.next();
    			}
    		}
	    	
    	}
    	
    	ResourceDescriptor [] results = new ResourceDescriptor[quantos];
    	int i=0;
    	for (Iterator it=found.iterator(); it.hasNext();) {
    		rd = (ResourceDescriptor[])it.next();
    		// Both i and j advance per copied element, so i keeps counting across the arrays in
    		// found. The total written equals quantos only because each array in found was added
    		// to quantos exactly once.
    		for (int j=0; j < rd.length; i++,j++) {
    			results[i] = rd[j];
    		}
    	}
    	
    	return results;
    }
    

    public ResourceDescriptor register(String xmlDesc) {

    	MetaResourceDescriptor desc = makeResourceFromXml(xmlDesc);
    	
		if (desc != null) {
			// The local table is keyed by ResourceName. find and remove look entries up by the
			// same name.
			resources.put(desc.getResourceDescriptor().getName(), desc);
			saveResource(desc);
			return desc.getResourceDescriptor();
		}
		return null;
	}

	public void remove(ResourceDescriptor r) {
		if (resources.containsKey(r.getName())) {
			cib.removeResource(r.getName());
			resources.remove(r.getName());	
		}
	}
	
    public void renew(ResourceDescriptor r) {
    	if (resources.containsKey(r.getName())) {
			MetaResourceDescriptor mrd = (MetaResourceDescriptor)resources.get(r.getName());

			// The caller's descriptor gets the new expiration time and replaces the stored entry
			// (a remote caller's descriptor is a copy), and the cell base is rewritten.
			r.getLease().setExpirationTime(); // sets the expiration time to now + length of lease

			// The attribute list of the first registration is kept, so a renew cannot add new
			// attribute names to the cell base.
			mrd = new MetaResourceDescriptor(r, mrd.getAttributes());
			resources.put(r.getName(), mrd);
			saveResource(mrd);
			
		}    
	}
    
    private MetaResourceDescriptor makeResourceFromXml(String xmlDesc) {
    	List attributes = new LinkedList();
    	try {
    		XmlElement xml = XmlElement.parse(new StringReader(xmlDesc));
    		
    		
    		// The description must wrap a single resource element in a root element. Only the
    		// first child of the root is read; any further resources are ignored.
    		xml = (XmlElement)xml.getChildren().nextElement();
    		
    		// Missing attributes fall back to fixed defaults. Two descriptions without a name
    		// therefore get the same ResourceName and replace each other.
    		String name = xml.getAttribute("name", "default");
    		String type = xml.getAttribute("type", "default"); // make sure this doesn't colide with other attribute informed by the user ?
    		ResourceName.NameSpace ns = HostId.getLocalHost().toNameSpace();
    		ResourceName rn = new ResourceName("name", name, ns);
    		ResourceDescriptor rd = new ResourceDescriptor(rn, new ResourceLease(new Long(1)));
        	
    		rd.setAttribute("type", type);
    		attributes.add("type");
    		
    		Enumeration children = xml.getChildren();
    		
    		while (children.hasMoreElements()) {
    			XmlElement attribute = (XmlElement)children.nextElement();
    			
    			// Attributes with no name or no value are stored under the fallback strings rather
    			// than being rejected.
    			String n = attribute.getAttribute("name", "null");
    			String v = attribute.getAttribute("value", "void");
    			
    			rd.setAttribute(n, v);
    			attributes.add(n);
    		}
    		return new MetaResourceDescriptor(rd, attributes);    	
    	} catch(Exception e) {
    		log(3000, "makeResourceFromXml()", e); 
    		return null;
    	}
	}
    
    private void saveResource(MetaResourceDescriptor mrd) { // insert in cib
    	cib.addResource(mrd.getResourceDescriptor().getName());
    	List attributes = mrd.getAttributes();
    	
    	Iterator it = attributes.iterator();
    	while (it.hasNext()) {
    		String name = (String)it.next();
    		cib.setAttribute(
    				mrd.getResourceDescriptor().getName(),
    				name,
    				mrd.getResourceDescriptor().getAttribute(name, "")
    				);
    	}
	}
    
    private void removeExpiredResources() {
    	Enumeration enumeration = resources.elements();
    	
    	while (enumeration.hasMoreElements()) {
    		MetaResourceDescriptor mrd = (MetaResourceDescriptor)enumeration.nextElement();
    		
    		// Lease times are compared to the wall clock in milliseconds.
    		if (mrd.getResourceDescriptor().getLease().getExpirationTime() < System.currentTimeMillis()) {
				cib.removeResource(mrd.getResourceDescriptor().getName());
				// Removing while the table is enumerated relies on Hashtable's element
				// Enumeration, which does not fail fast the way its Iterator does.
				resources.remove(mrd.getResourceDescriptor().getName());	
    		}
    		
    	}
    }
    
    private ResourceDescriptor[] makeResourceDescriptors(ResourceName [] rns) {
    	ResourceDescriptor [] rds = new ResourceDescriptor[rns.length];
    	for (int i=0; i < rns.length; i++) {
    		// Names that are not in the local table come from other registrations in the cell
    		// base. They are given a new lease instead of their stored one.
    		if (resources.containsKey(rns[i])) {
    			rds[i] = new ResourceDescriptor(rns[i], ((MetaResourceDescriptor)resources.get(rns[i])).getResourceDescriptor().getLease());
    		} else { // FIXME factory method with default lease
    			rds[i] = new ResourceDescriptor(rns[i], new ResourceLease(new Long(1)));
    		}
    	}
    	return rds;
    }
    
	public void run() {
		// The table is swept every ten seconds, so a lease can outlive its expiration by up to
		// that long. The sweep stops at the first check after stop() clears running.
		while (running) {
			try {
				removeExpiredResources();
				
				Thread.sleep(10000);
			} catch(InterruptedException ie) {
				log(4000, "run()", ie);
				
			}
		}
		
	}
}
