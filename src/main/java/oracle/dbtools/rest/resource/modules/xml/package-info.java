/**
 * XML-defined REST modules ({@code application/vnd.oracle.apex+xml}): their JAXB beans, reader and dispatchers.
 */
@XmlSchema(namespace = "http://xmlns.oracle.com/apex/resource-template", elementFormDefault = XmlNsForm.QUALIFIED)
package oracle.dbtools.rest.resource.modules.xml;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
