/*
 * Resolves an astronomical source name by calling a Sesame SOAP service through Axis, then parses
 * the returned XML into a Sesame object. The constructor prepares one reusable Call; lookup
 * invokes it, reads errors through getErrors and moves to the next mirror endpoint on failure. The
 * endpoint index is static, so every instance starts from wherever the last failover left it.
 * getErrors and getData need a prior lookup to have data to work on.
 */
package edu.lorvero.sss.util;

import edu.lorvero.sss.astronomy.sesame.Resolver;
import edu.lorvero.sss.astronomy.sesame.Sesame;
import edu.lorvero.sss.astronomy.sesame.Target;

import java.io.StringReader;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.Constants;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.log4j.Logger;

public class SourceNameResolver {


  private static final Logger log = Logger.getLogger(SourceNameResolver.class);
  private Call call = null;
  private Sesame data = null;
  /**
   * The first endpoint can be replaced through the system property sesame.url; the other two are
   * fixed fallbacks.
   */
  private static final String[] serviceUrls = {
    System.getProperty("sesame.url", "http://cdsws.u-strasbg.fr/axis/services/Sesame"),
    "http://vizier.hia.nrc.ca:8080/axis/services/Sesame",
    "http://vizier.nao.ac.jp:8080/axis/services/Sesame"
  };
  private static int CURRENT_RESOURCE = 0;


  public SourceNameResolver() {

    try {
      Service service = new Service();
      call = (Call) service.createCall();
      call.setTargetEndpointAddress(new java.net.URL(serviceUrls[CURRENT_RESOURCE]));
      call.setOperationName(new QName("sesame"));
      call.addParameter("name", Constants.XSD_STRING, ParameterMode.IN);
      call.addParameter("resultType", Constants.XSD_STRING, ParameterMode.IN);
      call.addParameter("all", Constants.XSD_STRING, ParameterMode.IN);
      call.addParameter("service", Constants.XSD_STRING, ParameterMode.IN);
      call.setReturnType(Constants.XSD_STRING);
      // Each invocation waits at most 15000 ms before failing.
      call.setTimeout(new Integer(15000));
    }
    catch (Exception e) {
      // Any setup failure becomes unchecked, so callers of the constructor see no checked
      // exception.
      throw new IllegalStateException(e);
    }

  }


  public SourceNameResolver(String target) throws SourceNotFoundException {
    this();
    this.lookup(target);
  }


  private void incrementCurrentResourceCounter() {
    // Wraps around to zero, so with three endpoints the index runs 0, 1, 2, 0, and the call is
    // repointed at the new endpoint.
    CURRENT_RESOURCE = (CURRENT_RESOURCE + 1 < serviceUrls.length) ? CURRENT_RESOURCE + 1 : 0;
    call.setTargetEndpointAddress(serviceUrls[CURRENT_RESOURCE]);
  }


  /**
   * Entries in each target's ERROR list count as errors, and so do INFO lines that begin with
   * "***" or "!***".
   */
  public List<String> getErrors() {

    List<String> errs = new ArrayList<String>();

    List<Target> targets = data.getTarget();
    if (targets != null) {
      for (Target t : targets) {
        List<String> err = t.getERROR();
        if (err != null) {
          errs.addAll(err);
        }
        List<String> info = t.getINFO();
        if (info != null) {
          for (String i : info) {
            if (i.startsWith("!***") || i.startsWith("***")) {
              errs.add(i);
            }
          }
        }
      }
    }

    return errs;
  }


  public Sesame getData() {
    return data;
  }


  public Sesame lookup(String target) throws SourceNotFoundException {
    // At most one attempt per endpoint. After all of them fail, data keeps the last parsed
    // response, which may be null, and the position check below decides the outcome.
    for (int tries = 0; tries < serviceUrls.length; tries++) {
      try {
        // The four arguments fill the name, resultType, all and service parameters declared in the
        // constructor, in that order.
        String xml = (String) call.invoke(new Object[] { target, "x", true, "SN" });
        log.debug("Returned XML:\n" + xml);
    
        JaxbUtility xmlUtil = new JaxbUtility();
        xmlUtil.setFailIfDefaultSchemaNotFound(false);
        xmlUtil.setLookForDefaultSchema(false);
    
        data = xmlUtil.readObjectAsXmlFrom(new java.io.StringReader(xml), Sesame.class, null);
        List<String> errs = this.getErrors();
        if (errs != null && !errs.isEmpty()) {
          StringBuilder errors = new StringBuilder("Errors found while attempting to resolve '");
          errors.append(target);
          errors.append("' @ ");
          errors.append(serviceUrls[CURRENT_RESOURCE]);
          errors.append(":\n\t");
          for (String err : errs) {
            errors.append(err);
            errors.append("\n\t");
          }
          log.warn(errors.toString());
          this.incrementCurrentResourceCounter();
        } else {
          // The first response with no errors ends the retries.
          break;
        }
      }
      catch (RemoteException re) {
        log.warn("Axis service is down @ " + serviceUrls[CURRENT_RESOURCE], re);
        this.incrementCurrentResourceCounter();
        log.warn("Trying next service @ " + serviceUrls[CURRENT_RESOURCE]);
      }
      catch (Exception e) {
        // Parse failures and other non-remote errors end the lookup at once, without trying the
        // remaining endpoints.
        throw new SourceNotFoundException(e);
      }
    }

    // A lookup succeeds only if the first target has a resolver that gives a position. This can
    // still happen when the last response carried errors.
    if (data != null) {
      List<Target> targets = data.getTarget();
      if (targets != null && !targets.isEmpty()) {
        List<Resolver> resolvers = targets.get(0).getResolver();
        if (resolvers != null) {
          for (Resolver r : resolvers) {
            if (hasPosition(r)) {
              return data;
            }
          }
        }
      }
    }
    throw new SourceNotFoundException("Could not find source: " + target);
  }


  /**
   * A resolver gives a position when any of its elements has the local name jradeg, compared
   * case-insensitively.
   */
  private boolean hasPosition(Resolver r) {
    if (r != null) {
      List<JAXBElement<?>> info = r.getINFOOrERROROrOtype();
      if (info != null) {
        for (JAXBElement<?> e : info) {
          String name = e.getName().getLocalPart();
          if ("jradeg".equalsIgnoreCase(name)) {
            return true;
          }
        }
      }
    }
    return false;
  }

}
