/*
 * Stands in for the cell information base on a node that keeps none of its own. start() looks up
 * the remote CIB at the contact address configured for the cib service, and every operation is
 * then passed unchanged to that proxy. start() must succeed before any other call, because the
 * methods use cibCell without checking it.
 */
package org.ixvivik.exehda.services.cib;

import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.ResourceConstraint;
import org.ixvivik.exehda.ResourceName;
import org.ixvivik.exehda.services.AbstractService;
import org.ixvivik.exehda.services.CellInformationBase;
import org.ixvivik.exehda.services.Worb;

/**
   Cliente do servico de <b>CellInformationBase</b> da cell.
   Todas as chamadas sao repassadas ao CIB cujo contact address
   esta configurado no perfil corrente.
  */
public class CibImplClient
   extends AbstractService
   implements CellInformationBase {


   // ------------------ Constantes --------------------------------
   static final String PROP_CIB_URI = "contactAddress";

   // ------------------ Instancia's-------------------------------
   private CellInformationBase cibCell;

   // ------------------ Ciclo de vida de service -------------------
   public void start()
      throws Exception {
      Worb worb = (Worb) Exehda.getService("worb");
      String cibCellUri = Exehda.getServiceProperty("cib", PROP_CIB_URI, null);
      // Without a configured address the service refuses to start rather than leaving cibCell
      // unset.
      if (cibCellUri != null)
         cibCell = (CellInformationBase) worb.lookupService(cibCellUri, CellInformationBase.class);
      else
         throw new NullPointerException("Missing cellular CIB contact address in current profile");
   }


   public void stop() {
   }

   // ----------------- Localizacao exposta -------------------
   public ResourceName[] select(ResourceConstraint sc, ResourceName.NameSpace ns, int maxResults) {
      // Results, nulls and exceptions are exactly what the remote CIB produces.
      return cibCell.select(sc, ns, maxResults);
   }

   public ResourceName[] selectByName(String n, ResourceName.NameSpace ns, int maxResults) {
      return cibCell.selectByName(n, ns, maxResults);
   }

   public ResourceName[] selectByType(String t, ResourceName.NameSpace ns, int maxResults) {
      return cibCell.selectByType(t, ns, maxResults);
   }

   // ----------------- Atributos expostos -------------------
   public String getAttribute(ResourceName r, String a) {
      return cibCell.getAttribute(r, a);
   }

   public String setAttribute(ResourceName r, String a, String v) {
      return cibCell.setAttribute(r, a, v);
   }


   public String[] getAttributes(ResourceName r) {
      return cibCell.getAttributes(r);
   }


   // ----------------- Definiçoes aceitas do CIB ------------------
   public void addResource(ResourceName r) {
      cibCell.addResource(r);
   }

   public void removeResource(ResourceName r) {
      cibCell.removeResource(r);
   }
}
