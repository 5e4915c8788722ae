package pcloud.baidu;

/**
 * Empty result type returned by directory-creation parsing; it has no fields.
 */
public class BaiduCreateDirResult {
}
