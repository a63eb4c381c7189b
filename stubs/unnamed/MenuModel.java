// Compile-only stand-in for appcompat's MenuBuilder as the copy in MediaSupport.java names it.
package unnamed;

public class MenuModel {
}
