/*
 * Keeps a table of resources registered through this service, mirrors each one into the cell
 * information base (cib), and answers queries by selecting names from that base. The start method
 * must run first. It creates the table, exports the service through the worb, records the contact
 * address in the cib, and starts a sweeper thread that drops entries whose lease has passed. The
 * find method dispatches on the query scope. For scopes above 2, findInOtherCells walks neighbor
 * cells ring by ring and asks each remote discoverer. The stop method only clears the flag that
 * the sweeper loop checks.
 */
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

/**
 * Project: Exehda
 *
 * Description: Discoverer implementation.
 */
public class DiscovererImpl extends AbstractService
	implements Discoverer, Runnable {
	
	/*
	 * Cell information base attribute holding the discoverer contact address
	 */
	final static String CIB_ATT_DISCOVERER_CONTACT="contactAddress";
	
	/*
	 * Cell information base service
	 */
	CellInformationBase cib;
	
	/*
	 * Registered resources, keyed by resource name
	 */
	Hashtable resources;

	/*
	 * Operational status 
	 */
	boolean running;
    
    /**
     * The cib entry is built from the cell namespace plus "service"/"discoverer" and carries the
     * exported contact address, so other hosts of the cell can reach this instance through the
     * cib.
     */
    public void start() throws Exception {
		resources = new Hashtable();
		running = true;
	    Worb worb = (Worb) Exehda.getService("worb");
	    String contact = worb.exportService(this, Discoverer.class, "discoverer");
        cib = (CellInformationBase)Exehda.getService("cib");
	    ResourceName rn = new ResourceName("service","discoverer",HostId.getLocalHost().getCell().toNameSpace());
        cib.addResource(rn);
        cib.setAttribute(rn, CIB_ATT_DISCOVERER_CONTACT, contact);
		cib.setAttribute(rn, "service", "discoverer");
		// the lease sweeper
		Thread sweeper = new Thread(this, "discoverer-sweeper");
		// As a daemon, the sweeper does not keep the JVM alive on its own.
		sweeper.setDaemon(true);
		sweeper.start();
    }
    
    /**
     * The sweeper notices this only at its next loop check, after its current ten-second sleep.
     * The export and the cib entries written by start stay in place.
     */
    public void stop() throws Exception {
		running = false;
    }

    /**
     * Scope 0 searches the local host namespace, scope 2 the whole cell base, and scope 1 or any
     * negative scope returns an empty array. For example, scope 4 calls findInOtherCells(2, q),
     * which covers the local cell plus two rings of neighbors.
     */
    public ResourceDescriptor[] find(Query q) {
		if(q.getScope() == 0) {
		    ResourceName[] rns = cib.select(q, HostId.getLocalHost().toNameSpace(),-1);
		    return makeResourceDescriptors(rns);
		}
		else if(q.getScope() == 1) {
		    // Microcell scope: nothing is searched
		}
		else if(q.getScope() == 2) {
		    ResourceName[] rns = cib.select(q, (ResourceName.NameSpace)null,-1);
		    return makeResourceDescriptors(rns);
		}
		// By num_of_cells_to_visit  extra cells
		else if (q.getScope()>2){
		    return findInOtherCells(q.getScope()-2,q);
		}
		return new ResourceDescriptor[0];
    }
    
    
    /**
     * Each cell's answer is kept as one array in found, while quantos sums their lengths so the
     * result can be allocated once at the end. The visited table mixes two kinds of keys, cell
     * namespaces and contact addresses, and both mean "already asked or queued".
     */
    private ResourceDescriptor[] findInOtherCells(int cellScope, Query q){
		List found=new LinkedList();
		Hashtable visited=new Hashtable();
		int quantos = 0;
		// Buscando localmente
		String xml=q.getXmlQuery();
		// The query is rebuilt from its XML so that setting scope 2 leaves the caller's object
		// untouched. Remote discoverers also receive this scope-2 copy, so they search only their
		// own cell base and never spread the search further.
		q=new Query(xml);
		q.setScope(2);
		ResourceDescriptor rd[] = find(q);
		quantos += rd.length;
		found.add(rd);
		
		// First ring: the neighbor resources held in this cell's own namespace, each with a
		// contactAddress attribute.
		ResourceName currentCells[] = cib.selectByType("neighbor", HostId.getLocalHost().getCell().toNameSpace(), -1);
		
		String currentCellsAddress[]=new String[currentCells.length];
	
		for (int i=0;i<currentCells.length;i++){
		    currentCellsAddress[i]=cib.getAttribute(currentCells[i],"contactAddress");
		}
		// A cell asked is marked by its cell namespace, and this cell is already done.
		visited.put(HostId.getLocalHost().getCell().toNameSpace(),"");

		Worb worb = (Worb)Exehda.getService("worb");

		// Each pass asks one ring. With cellScope 2, pass one asks the direct neighbors, the count
		// drops to 1, and their neighbors are gathered. Pass two asks those, the count drops to 0,
		// and no further ring is built.
		while (cellScope > 0 ){

		    List newCellList=new LinkedList();
		    List newCellAddressList=new LinkedList();
		    for (int i=0;i<currentCells.length;i++){
				// Neighbors are keyed by their contact address (every cell names its own
				// neighbors static#0, static#1, ...)
				visited.put(currentCellsAddress[i],"");
			
				String contact =  currentCellsAddress[i];
		    	CellInformationBase cibCell = (CellInformationBase) worb.lookupService(contact, CellInformationBase.class);
		    	CompositeResourceConstraint csc = new CompositeResourceConstraint();
		    	csc.addConstraint(new AttributeSimpleMatchConstraint("service","discoverer"), false);
		    	csc.addConstraint(new AttributeSimpleMatchConstraint("TYPE", "service"), false);
		    	System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!Contacting:"+contact);
		    	ResourceName drns[] = cibCell.select(csc, (ResourceName.NameSpace)null,-1);
		    	// A cell asked already (under another address) or with no discoverer adds nothing
		    	if (drns != null && drns.length >0 && !visited.containsKey(drns[0].getNameSpace())){
		    		visited.put(drns[0].getNameSpace(),"");
				    contact = cibCell.getAttribute(drns[0], CIB_ATT_DISCOVERER_CONTACT);
				    System.out.println("!!!!!********!!!!!!!!"+contact);
				    Discoverer rDiscoverer = (Discoverer) worb.lookupService(contact,Discoverer.class);
				    // null when the worb cannot resolve the address: that cell adds nothing
				    if (rDiscoverer != null) {
				    	ResourceDescriptor rds[]	= rDiscoverer.find(q);
				    	quantos += rds.length;
				    	found.add(rds);
				    }
		    	}
		    }
	    
		    // The count is decremented before the test, so the last ring is queried but never
		    // expanded.
		    if(--cellScope > 0 ){
				for (int i=0;i<currentCells.length;i++){
			    	// the address kept with the cell: cells beyond the first ring are neighbors of
			    	// remote cells, which this cell base does not hold
			    	String contactAddress = currentCellsAddress[i];
			    	CellInformationBase cibCell = (CellInformationBase) worb.lookupService(contactAddress,CellInformationBase.class);
			    	ResourceName[] newCells = cibCell.selectByType("neighbor", null, -1);
			    	for (int j=0; newCells != null && j<newCells.length; j++){
						String newCellAddress = cibCell.getAttribute(newCells[j], "contactAddress");
						// Addresses already marked, including the current ring marked above, are
						// skipped. A cell reachable through two neighbors is therefore queued
						// once.
						if(newCellAddress != null && !visited.containsKey(newCellAddress)){
					    	newCellList.add(newCells[j]);
					    	newCellAddressList.add(newCellAddress);
					    	visited.put(newCellAddress,"");
						}
			    	}
			    }
				// The loop stops early when no unseen neighbor is left, even if some scope
				// remains.
				if(newCellList.size()==0)
			    	break;
				currentCells=new ResourceName[newCellList.size()];
				currentCellsAddress = new String[newCellList.size()];
				Iterator it = newCellList.iterator();
				Iterator addressIt = newCellAddressList.iterator();
				int i=0;
				while(it.hasNext()){
				    currentCells[i]=(ResourceName)it.next();
				    currentCellsAddress[i]=(String)addressIt.next();
				    i++;
				}
		    }
		}
		
		// The result size equals the sum of the array lengths in found, so the copy below fills it
		// exactly.
		ResourceDescriptor[] results= new ResourceDescriptor[quantos];
		int i=0;
		Iterator it = found.iterator();
		while(it.hasNext()){
			System.out.println("Once More Baby!!!!!!!!!");
		    ResourceDescriptor rds[]=(ResourceDescriptor[])it.next();
		    System.out.println("In Herre, Itss ssosoosososo cold");
		    for (int j=0;j<rds.length;j++){
		    	System.out.println("In Herre, Itss ssosoosososo hot");
				results[i]=rds[j];
				i++;
		    }
		}
			
		System.out.println("Problems in pAAAAAAAAAAAAAAradise?"+i+":"+quantos);
		return results;
    }
	
    /**
     * Returns null when the XML cannot be parsed. A second registration with the same name
     * replaces the table entry and rewrites the cib attributes.
     */
    public ResourceDescriptor register(String xmlDesc) {
		MetaResourceDescriptor desc =
			makeResourceFromXml(xmlDesc);
			if(desc != null) {
			    resources.put(desc.getResourceDescriptor().getName(), desc);
			    saveResource(desc);
	    	return desc.getResourceDescriptor();
	    }
	    return null;
    }

    /**
     * Names not registered through this instance are ignored, so the cib is left as it is for
     * them.
     */
    public void remove(ResourceDescriptor r) {
		if ( resources.containsKey(r.getName()) ){
		    cib.removeResource(r.getName());
		    resources.remove(r.getName());
		}
    }

    /**
     * The attribute-name list from the original registration is reused. New values for those names
     * on r reach the cib through saveResource, but attributes added to r later are not written.
     */
    public void renew(ResourceDescriptor r) {
		if ( resources.containsKey(r.getName()) ){
		    MetaResourceDescriptor mrd = (MetaResourceDescriptor) resources.get(r.getName());
		    r.getLease().setExpirationTime();
		    mrd = new MetaResourceDescriptor(r, mrd.getAttributes());
		    // the renewed descriptor (a copy for a remote caller) is what the sweep looks at
		    resources.put(r.getName(), mrd);
		    saveResource(mrd);
		}
    }

    /**
     * Parses the document and takes the first child of its root as the resource element. The
     * resource's name and type come from that element's attributes, and each of its children gives
     * one attribute pair. Missing names and values fall back to fixed defaults, and any exception
     * yields null.
     */
    private MetaResourceDescriptor makeResourceFromXml(String xmlDesc) {
		List attributes = new LinkedList();
		try{
	    	XmlElement xml = XmlElement.parse(new StringReader(xmlDesc));
	    	xml = (XmlElement)xml.getChildren().nextElement();
	    
	    	String name = xml.getAttribute("name", "default");
	    	String type = xml.getAttribute("type", "default");

	    	ResourceName.NameSpace ns = HostId.getLocalHost().toNameSpace();

	    	ResourceName rn = new ResourceName("name", name, ns);

			ResourceDescriptor rd = new ResourceDescriptor(rn, new ResourceLease(new Long(1)));
	    	rd.setAttribute("type", type);
		    // "type" is listed so that saveResource writes it to the cib along with the child
		    // attributes.
		    attributes.add("type");
	    	
		    Enumeration children = xml.getChildren();
		    while ( children.hasMoreElements()){
				XmlElement attribute = (XmlElement)children.nextElement();
				String n = attribute.getAttribute("name", "null");
				String v = attribute.getAttribute("value", "void");
				rd.setAttribute(n, v);
			    attributes.add(n);
	    	}	    
	    	return new MetaResourceDescriptor(rd, attributes);

		}catch (Exception e){
	    	e.printStackTrace();
	    	return null;
		}
    }
    
    /**
     * Writes the name and then each listed attribute. An attribute missing from the descriptor is
     * written as "".
     */
    private void saveResource(MetaResourceDescriptor mrd){
		cib.addResource(mrd.getResourceDescriptor().getName());
		List attributes = mrd.getAttributes();
		Iterator it = attributes.iterator();
		while ( it.hasNext()){
		    String name = (String) it.next();
		    cib.setAttribute(mrd.getResourceDescriptor().getName(),
			name, 
			mrd.getResourceDescriptor().getAttribute(name,""));
		}
    }

    /**
     * A lease counts as expired when its expiration time in milliseconds is earlier than the
     * current clock. The entry is then removed from both the cib and the table.
     */
    private void removeExpiredResources(){
		Enumeration enumeration = resources.elements();
		while ( enumeration.hasMoreElements()){
		    MetaResourceDescriptor mrd = (MetaResourceDescriptor) enumeration.nextElement();
		    if ( mrd.getResourceDescriptor().getLease().getExpirationTime() < System.currentTimeMillis()){
		    	cib.removeResource(mrd.getResourceDescriptor().getName());
		    	resources.remove(mrd.getResourceDescriptor().getName());
		    }
		}
    }
    
    /**
     * The output array has the same length and order as rns. The descriptors carry only a name and
     * a lease: the registered lease when this instance holds the name, a fresh one otherwise. No
     * attributes are copied.
     */
    private ResourceDescriptor[] makeResourceDescriptors(ResourceName[] rns) {
		ResourceDescriptor[] rds = new ResourceDescriptor[rns.length];
		for (int i=0; i<rns.length; i++){
	    	if ( resources.containsKey(rns[i]) ){
				System.out.println("TESTEONNNNNNNNNNNNNNNNNNNNNNNNNN="+rns[i]);
				rds[i] = new ResourceDescriptor(rns[i], ((MetaResourceDescriptor)resources.get(rns[i])).getResourceDescriptor().getLease());
	    	}else{
				System.out.println("TESTEONNNNNNNNNNNNNNNNNNNNNNNNNN2="+rns[i]);
				rds[i] = new ResourceDescriptor(rns[i], new ResourceLease(new Long(1)));
	    	}	    
		}
		return rds;
    }

    public void run(){
		while(running){
	    	try{
				removeExpiredResources();
				Thread.sleep(10000);
	    	}catch (InterruptedException ie){
				ie.printStackTrace();
	    	}
		}
    }
}
