/*
 * Runs XPath queries against XML held in strings. parseDocument builds a DOM with DOCTYPE
 * declarations refused and rethrows any failure unchecked. selectNodeValues evaluates an
 * expression to a node set and collects the value of each node, and selectFirstValue returns the
 * first of these or a default the caller supplies. Every query parses the string afresh, so the
 * shared XPathFactory is the only state kept between calls.
 */
package pcloud.ndrive.request;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XPath를 사용한 xml파싱
 */
public final class XPathUtil {
   /**
    * Created once when the class loads; each query takes a new XPath object from it.
    */
   private static XPathFactory xpathFactory;
   
   static {
      xpathFactory = XPathFactory.newInstance();
   }

   /**
    * xml 문서를 Document 타입으로 리턴
    */
   public static Document parseDocument(String stringdata) {
      Document d;
      try {
         DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
         // 외부 엔티티를 읽지 않도록 DOCTYPE 선언을 막는다.
         dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
         DocumentBuilder db = dbf.newDocumentBuilder();
         InputSource is = new InputSource(new StringReader(stringdata));
         // Malformed input or a DOCTYPE makes parse throw SAXException, which is rethrown as a
         // RuntimeException. The parsers' XPathExpressionException handlers do not catch that.
         d = db.parse(is);
         return d;
      } catch (ParserConfigurationException e) {
         throw new RuntimeException(e);
      } catch (SAXException e) {
         throw new RuntimeException(e);
      } catch (IOException e) {
         throw new RuntimeException(e);
      }
   }

   public static List selectNodeValues(String xml,
      String xpath_textnode_expression) throws XPathExpressionException {
      List lst = new ArrayList();

      Document d = parseDocument(xml);

      XPath xp = xpathFactory.newXPath();
      XPathExpression xe = xp.compile(xpath_textnode_expression);
      NodeList nl = (NodeList) xe.evaluate(d, XPathConstants.NODESET);

      for (int i = 0; i < nl.getLength(); i++) {
         // getNodeValue gives text only for text-like and attribute nodes and returns null for
         // elements. This is why callers end their expressions with text().
         lst.add(nl.item(i).getNodeValue());
      }
      return lst;
   }

   public static String selectFirstValue(String xml,
      String xpath_textnode_expression, String string_if_null)
      throws XPathExpressionException {

      List lst = selectNodeValues(xml, xpath_textnode_expression);

      // An empty node set returns the default, whether the element is missing or present with no
      // text, since an element without text has no text node.
      if (lst.size() > 0) {
         return (String) lst.get(0);
      }

      return string_if_null;
   }
}
