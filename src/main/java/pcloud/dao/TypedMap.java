package pcloud.dao;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <b>타입을 명시한 속성 접근자를 제공하는 맵</b>
 * <p>다른 맵과의 차이점은 속성 접근에 문자열 타입을 사용할 뿐이며
 * 작동 방식과 형식은 LinkedHashMap과 동일하다.
 */
public final class TypedMap extends LinkedHashMap {
 /**
  * <b>키배열 가져오기</b>
  *
  * @return String[]
  */
 public final String[] keyArray() {
  java.util.Vector mapKeyVector = new java.util.Vector();

  for(Iterator iter = entrySet().iterator(); iter.hasNext(); ) {
   Map.Entry entry = (Map.Entry)iter.next();
   
   mapKeyVector.add(entry.getKey());
  }
  // Every key must be a String, or toArray throws ArrayStoreException. The keys come back in
  // insertion order, as LinkedHashMap iterates.
  String[] ar_mapKey = (String[]) mapKeyVector.toArray(new String[mapKeyVector.size()]);

  return ar_mapKey;
 }

 /**
  * <b>속성값 대입</b>
  *
  * @param key String
  * @param value Object
  */
 public final void putValue(String key, Object value) {
  this.put(key, value);
 }
 /**
  * <b>속성값 대입(문자열)</b>
  *
  * @param key String
  * @param value Object
  */
 public final void putString(String key, Object value) {
  // A null value is stored as "", never as null.
  String str = "";
  try {
   str = value.toString();
  }
  catch (Exception ex) {
  }
  finally {
   this.putValue(key, str);
  }
 }
 /**
  * <b>속성값 조회(문자열)</b>
  *
  * @param key String
  * @return String
  */
 public final String getString(String key) {
   // A missing key or a null value reads as "".
   String str = "";   
   try {
     str = get(key).toString();
   }
   catch (Exception ex) {
   }

   return str;
 }
 public final void putInt(String key, int value) {
  this.putValue(key, Integer.valueOf(value));
 }

 /**
  * Unlike putString, a null value is stored as null.
  */
 public final void putLong(String key, Long value) {
  this.putValue(key, value);
 }
 /**
  * <b>속성값 대입(BigDecimal)</b>
  *
  * @param key String
  * @param value Object
  */
  public final void putDecimal(String key, Object value) {
    // A null or unparsable value is stored as zero. For example, "12.50" becomes 12.50 but "abc"
    // becomes 0.
    java.math.BigDecimal dec = java.math.BigDecimal.ZERO;
    try {
      dec = new java.math.BigDecimal(value.toString());
    }
    catch (Exception ex) {
    }
    finally {
      this.putValue(key, dec);
    }
  }
 /**
  * <b>속성값 조회(BigDecimal)</b>
  *
  * @param key String
  * @return java.math.BigDecimal
  */
  public final java.math.BigDecimal getDecimal(String key) {
    // A missing or unparsable value reads as zero.
    java.math.BigDecimal dec = java.math.BigDecimal.ZERO;

    try {
      dec = new java.math.BigDecimal(get(key).toString());
    }
    catch (Exception ex) {
    }

    return dec;
  }

}
