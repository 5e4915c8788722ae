package link.util.compat;

public class CompatibilityChecker {

	// 0 = 지원하지 않는 OS (XP는 서비스 팩 3 이상 필요)
	public static int check() {
		String patchLevel = System.getProperty("sun.os.patch.level", "");
		String digits = patchLevel.replaceAll("[^0-9]", "");
		int servicePack = digits.isEmpty() ? 0 : Integer.parseInt(digits);
		return servicePack >= 3 ? 1 : 0;
	}
}
