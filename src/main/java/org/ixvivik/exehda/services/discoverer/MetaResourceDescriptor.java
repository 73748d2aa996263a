/*
 * Pairs a resource descriptor with the names of the attributes that saveResource copies to the
 * cib. Only these names are ever written.
 */
package org.ixvivik.exehda.services.discoverer;

import java.util.List;

import org.ixvivik.exehda.services.Discoverer;

public class MetaResourceDescriptor {
    Discoverer.ResourceDescriptor rd;
    List attributes;
    public MetaResourceDescriptor(Discoverer.ResourceDescriptor rd, List attributes){
		this.rd=rd;
		this.attributes=attributes;
    }
    public Discoverer.ResourceDescriptor getResourceDescriptor(){
		return rd;
    }
    public List getAttributes(){
		return attributes;	    
    }
}
