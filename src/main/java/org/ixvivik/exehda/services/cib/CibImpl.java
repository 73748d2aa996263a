/*
 * Serves the cell's information base. Selection, attribute reads and writes, and resource
 * registration go to a pluggable storage backend when the resource or name space belongs to the
 * local cell. Otherwise they are forwarded to the CIB of another cell. start() must run first: it
 * loads the backend, registers the local cell as a resource, records the configured neighbor
 * contact addresses and exports this object through the worb service. Remote CIBs are found by
 * climbing a name space to its cell level and mapping that cell to a contact address. An unknown
 * cell is resolved by contacting candidate neighbors, which moves them from the candidate list
 * into the active list and the name-space map.
 */
package org.ixvivik.exehda.services.cib;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.ixvivik.exehda.AttributeSimpleMatchConstraint;
import org.ixvivik.exehda.CellId;
import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.HostId;
import org.ixvivik.exehda.ResourceConstraint;
import org.ixvivik.exehda.ResourceName;
import org.ixvivik.exehda.ResourceTypeConstraint;
import org.ixvivik.exehda.services.AbstractService;
import org.ixvivik.exehda.services.CellInformationBase;
import org.ixvivik.exehda.services.Worb;
import org.ixvivik.exehda.services.cib.backend.CibBackEnd;
import org.ixvivik.exehda.services.cib.backend.CibBackEndConf;
import org.ixvivik.exehda.services.cib.backend.CibBackEndException;

public class CibImpl
   extends AbstractService
   implements CellInformationBase,
              CibBackEndConf {

   // ------------------- Constantes  -----------------------
   static final CellId LOCAL_CELL = HostId.getLocalHost().getCell();

   /**
    * Name space of the local cell; every local-versus-remote decision compares against it, and
    * select() falls back to it when no name space is given.
    */
   static final ResourceName.NameSpace NS_LOCAL_CELL = LOCAL_CELL.toNameSpace();

   static final String DFLT_CIB_BACKEND_IMPL = "org.ixvivik.exehda.services.cib.backend.ldap.LdapBackEnd";

   /**
    * An empty default registers no static neighbors at start.
    */
   static final String DFLT_CIB_NEIGHBORHOOD = "";


   // ------------------- Propriedades  -----------------------
   /**
    Propriedades de configuração do CIB. As propriedades do backend
    são lidas com o prefixo {@link #PROP_CIB_BACKEND_PREFIX}.
    */
   static final String PROP_CIB_BACKEND_PREFIX = "backEnd.";
   /**
    * Resolves to "backEnd.impl" and names the CibBackEnd class that start() loads reflectively.
    */
   static final String PROP_CIB_BACKEND_IMPL = PROP_CIB_BACKEND_PREFIX + "impl";
   static final String PROP_CIB_PASSWORD = "password";
   static final String PROP_CIB_NEIGHBORHOOD = "neighborhood";


   // ------------------- Atributos:  -----------------------
   private CibBackEnd backEnd = null;

   /**
    * Maps a cell name space, built from the cell's common name with no parent, to the contact
    * address of that cell's CIB; only registerNeighbor() fills it.
    */
   private Hashtable neighborByNameSpace = new Hashtable();

   /**
    * Contact addresses of neighbors that answered with their cell name, kept in step with the
    * values of neighborByNameSpace.
    */
   private Vector activeNeighborhood = new Vector();
   /**
    * Configured contact addresses not yet contacted; searchNeighboorhood() removes each one as it
    * tries it, so a candidate is tried at most once.
    */
   private Vector candidateNeighborhood = new Vector();



   // ------------------ Ciclo de vida de service -------------------
   public void start()
      throws Exception {
      try {
         String backEndImpl = Exehda.getServiceProperty("cib", PROP_CIB_BACKEND_IMPL, DFLT_CIB_BACKEND_IMPL);

         /* Inicializando o backend de armazenamento  */
         try {
            // The backend class needs a public no-argument constructor; init(this) hands it this
            // object as its CibBackEndConf so it can read its own settings through getProperty().
            backEnd = (CibBackEnd) Class.forName(backEndImpl).newInstance();
            backEnd.init(this);
            // Registers the local cell itself as a resource of type cell with no name space, which
            // isLocalResource() later recognizes by type and simple name.
            backEnd.addResource(new ResourceName("cell", LOCAL_CELL.getName(), null));
         } catch (Exception e) {
            log(1000, "start()", e);
            // Any backend failure is rethrown as a NullPointerException, so start() aborts before
            // neighbors are read or the service is exported.
            throw new NullPointerException("Failed to initilize the storage backend: " + e);
         }

         /* Recuperando lista  */
         initNeighborhood(Exehda.getServiceProperty("cib", PROP_CIB_NEIGHBORHOOD, DFLT_CIB_NEIGHBORHOOD));

         /* Exportanto interface do CibImpl */
         Worb worb = (Worb) Exehda.getService("worb");
         // Export comes last, so remote callers reach this CIB only after the backend and
         // neighbors are set up.
         worb.exportService(this, CellInformationBase.class, "cib");
      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      }
   }


   public void stop() {
   }

   //  ----------------- Configuração exposta -------------------
   /**
      Recupera uma determinada propriedade do {@link CibBackEnd backend}.
     */
   public String getProperty(String p, String defVal) {
      // Backend keys are prefixed, so a request for "url" reads the cib property "backEnd.url".
      return Exehda.getServiceProperty("cib", PROP_CIB_BACKEND_PREFIX + p, defVal);
   }

   // ----------------- Localização exposta -------------------
   public ResourceName[] select(ResourceConstraint sc, ResourceName.NameSpace ns, int maxResults) {
      try {
         // A null name space means the local cell, so such a query is always answered by the
         // backend.
         if (ns == null)
            ns = NS_LOCAL_CELL;
         if (isLocalNameSpace(ns))
            return backEnd.select(sc, ns, maxResults);
         else {
            // Only CibBackEndException is caught here, so errors raised by the remote call reach
            // the caller unchanged.
            CellInformationBase remCib = lookupRemoteCib(ns);
            return remCib.select(sc, ns, maxResults);
         }
      } catch (CibBackEndException cbe) {
         log(2000, "select()", cbe);
         // A backend failure yields null rather than an empty array, so callers must check for
         // null.
         return null;
      }

   }

   public ResourceName[] selectByName(String n, ResourceName.NameSpace ns, int maxResults) {
      log(5000, "selectByName()", "selecting resources with simple name={0} in name space={1}", n, ns);
      // Matches the attribute "ID" against the simple name and reuses select() for the local or
      // remote routing.
      return select(new AttributeSimpleMatchConstraint("ID", n), ns, maxResults);
   }

   public ResourceName[] selectByType(String t, ResourceName.NameSpace ns, int maxResults) {
      log(5000, "selectByType", "selecting resource of type={0} in name space={1}", t, ns);
      return select(new ResourceTypeConstraint(t), ns, maxResults);
   }

   // ----------------- Atributos expostos -------------------
   public String getAttribute(ResourceName r, String a) {
      log(6000, "getAttribute", "attr={0}, resource is {1}", a, r);
      try {
         // Same routing as the other accessors: the backend when isLocalResource() holds,
         // otherwise the CIB of the resource's cell; a backend error gives null.
         if (isLocalResource(r))
            return backEnd.getAttribute(r, a);
         else {
            CellInformationBase remCib = lookupRemoteCib(r);
            return remCib.getAttribute(r, a);
         }
      } catch (CibBackEndException cbe) {
         log(2000, "getAttribute()", cbe);
         return null;
      }
   }

   public String setAttribute(ResourceName r, String a, String v) {
      log(6000, "setAttribute", "attr={0}, resource is {1}", a, r);
      try {
         if (isLocalResource(r))
            return backEnd.setAttribute(r, a, v);
         else {
            CellInformationBase remCib = lookupRemoteCib(r);
            return remCib.setAttribute(r, a, v);
         }
      } catch (CibBackEndException cbe) {
         log(2000, "setAttribute()", cbe);
         return null;
      }
   }


   public String[] getAttributes(ResourceName r) {
      log(5000, "getAttributes()", "resource is {0}", r);
      try {
         if (isLocalResource(r))
            return backEnd.getAttributes(r);
         else {
            CellInformationBase remCib = lookupRemoteCib(r);
            return remCib.getAttributes(r);
         }
      } catch (CibBackEndException cbe) {
         log(2000, "getAttributes", cbe);
         return null;
      }
   }


   // ---------------- Definições aceitas do CIB ------------------
   public void addResource(ResourceName r) {
      log(5000, "addResource", "Adding resource {0}", r);
      try {
         // A failure is only logged, and callers get no signal that the resource was not stored.
         if (isLocalResource(r))
            backEnd.addResource(r);
         else {
            CellInformationBase remCib = lookupRemoteCib(r);
            remCib.addResource(r);
         }
      } catch (CibBackEndException cbe) {
         log(2000, "addResource", cbe);
      }
   }


   public void removeResource(ResourceName r) {
      try {
         if (isLocalResource(r))
            backEnd.removeResource(r);
         else {
            CellInformationBase remCib = lookupRemoteCib(r);
            remCib.removeResource(r);
         }
      } catch (CibBackEndException cbe) {
         log(2000, "removeResource()", cbe);
      }
   }


   //--------------- Funções de auxliar -----------------------
   private final CellInformationBase lookupRemoteCib(ResourceName.NameSpace ns) {
      // Keeps the starting name space for the error message, because the loop below overwrites ns
      // as it climbs through parents.
      ResourceName.NameSpace ons = ns;
      do {
         // Stops at the first level of type cell on the way to the root. For example, a host space
         // under cell X resolves through X.
         if ("cell".equals(ns.getType())) {
            String ca = (String) neighborByNameSpace.get(ns);
            if (ca == null) {
               // On a map miss, candidates are contacted until one of them registers this cell.
               ca = searchNeighboorhood(ns);
            }
            // Each call builds a new worb proxy; only the contact address is cached.
            return (CellInformationBase) ((Worb) Exehda.getService("worb")).lookupService(
               ca, CellInformationBase.class);
         }
      } while ((ns = ns.getParent()) != null);
      // Reached only when no level of the name space has type cell.
      throw new IllegalArgumentException(
         "Provided namespace do not include cell information :" + ons);
   }

   private final CellInformationBase lookupRemoteCib(ResourceName rn) {
      ResourceName.NameSpace ns = rn.getNameSpace();
      // Caso especial, somente cells podem não ter namespace, por definição,
      // ele tem o mesmo nome que o cell
      if (ns == null && "cell".equals(rn.getType()))
         ns = new ResourceName.NameSpace(rn.getCommonName(), null);


      if (ns != null)
         return lookupRemoteCib(ns);
      throw new IllegalArgumentException(
         "Only 'cell' resources are allowed to have no parent name space: " + rn);
   }

   private final boolean isLocalResource(ResourceName r) {
      // A resource is local when it is the local cell itself, matched by type and simple name, or
      // lives in the local cell's name space or one that space contains.
      return ("cell".equals(r.getType()) && LOCAL_CELL.getName().equals(r.getSimpleName()))
         || isLocalNameSpace(r.getNameSpace());
   }

   private final boolean isLocalNameSpace(ResourceName.NameSpace ns) {
      return NS_LOCAL_CELL.equals(ns) || NS_LOCAL_CELL.contains(ns);
   }

   // ---------------- Manter vizinhança ------------------
   private final void initNeighborhood(String staticNeighbors)
      throws CibBackEndException {

      // Verificando se vizinhansa é complemento
      if (!staticNeighbors.startsWith("+;") && staticNeighbors.endsWith(";+")) {
      }
      // The list is split on semicolons. For example, "a; ;b" yields the candidates "a" and "b",
      // stored as static#0 and static#2.
      StringTokenizer st = new StringTokenizer(staticNeighbors, ";");
      int i = 0;
      while (st.hasMoreTokens()) {
         String nca = st.nextToken().trim();
         if (nca.length() > 0) {
            candidateNeighborhood.addElement(nca);

            // Adicionando 'vizinho' em ResourceName
            ResourceName nrn = new ResourceName("neighbor", "static#" + i,
                  new ResourceName.NameSpace("neighborhood",
                     "static",
                     NS_LOCAL_CELL));
            // Any failure while adding the entry is ignored, so the contact address below is still
            // written.
            try {
               backEnd.addResource(nrn);
            } catch (Exception e) {
            }

            // Unlike the add above, a failure here propagates as CibBackEndException and aborts
            // start().
            backEnd.setAttribute(nrn, "contactAddress", nca);
         }
         // Incremented even for blank tokens, so each static# index matches the token's position
         // in the configured list.
         i++; // para mnter enumeraão
      }
   }


   /**
    Adiciona um vizinho, com base em uma contact addres candidata
    @param ca contact address of the candidate neighbor.
    @return <b>true</b> if a new neighbor could be inserted;
            <b>false</b> otherwise.
    */
   private final boolean registerNeighbor(String ca) {
      // Recuperando o CIB candidato
      Worb worb = (Worb) Exehda.getService("worb");
      // Given a null name space, the remote CIB queries its own cell, so the first cell resource
      // it returns names that cell.
      CellInformationBase rcib = (CellInformationBase) worb.lookupService(ca, CellInformationBase.class);

      // a obter seu cell name, preciso fazer um simples select sobre ele e recuperar o namespace..
      // A candidate that names no cell (a failed or empty select) is no neighbor.
      ResourceName[] rcells = rcib.selectByType("cell", null, -1);
      if (rcells == null || rcells.length == 0)
         return false;
      ResourceName rcell = rcells[0];
      ResourceName.NameSpace rns = new ResourceName.NameSpace(rcell.getCommonName(), null);
      // put() returns the address previously mapped for this cell, and that value chooses among
      // the three cases below.
      String oldca = (String) neighborByNameSpace.put(rns, ca);

      // ajustando lista de vizinhos
      if (oldca == null) {
         log(4000, "registerNeighbor()", "Registering new neighbor ns={0}, ca={1}", rns, ca);
         activeNeighborhood.addElement(ca);
         return true;
      } else if (oldca.equals(ca)) {
         return false; // no changes
      } else {
         log(3000, "registerNeighbor()", "Overwritting neighbor ns={0}, ca={1} with ca={2}",
            rns, oldca, ca);
         // When a cell answers from a new address, its old entry is replaced so the active list
         // holds one address per cell.
         activeNeighborhood.removeElement(oldca);
         activeNeighborhood.addElement(ca);
      }
      return true;
   }

   /**
      Procura entre os vizinhos candidatos o contact address do CIB
      responsável pelo name space dado.
     */
   private final String searchNeighboorhood(ResourceName.NameSpace ns) {
      log(5000, "searchNeighborhood()", "ns={0}", ns);

      // Procurando 'vizinho' backwards
      for (int i = candidateNeighborhood.size() - 1; i >= 0; i--) {
         // Removed before it is tried, so a candidate that fails or answers for another cell is
         // not retried.
         String ca = (String) candidateNeighborhood.remove(i);
         if (registerNeighbor(ca)) {
            // The candidate may have registered a different cell, so the map is checked again for
            // the requested name space.
            ca = (String) neighborByNameSpace.get(ns);
            if (ca != null)
               return ca;
         }

         log(5000, "searchNeighborhood()",
            "ns={0}, neighborhood={1}, ca={2}",
            ns, neighborByNameSpace, ca);
      }

      // TODO SEARCH RECURSIVELY....
      throw new NullPointerException("Recursive neighborhood search not yet implemented.");
   }
}
