package app.install;

/**
 * 앱 설치 경로 정보를 담당하는 열거형 타입
 */
public enum InstallSource {
    /** 개발자에 의한 설치 */
    DEVELOPER(1),
    /** 사용자에 의한 설치 */
    USER_SIDELOAD(2),
    /** 테스트 배포에 의한 설치 */
    TEST_DISTRIBUTION(3),
    /** 앱 스토어 등 설치 프로그램을 통한 설치 */
    APP_STORE(4);

    InstallSource(int installSourceCode) {
        this.mInstallSourceCode = installSourceCode;
    }

    private final int mInstallSourceCode;


    /**
     * 설치 소스 구분
     * @param installerPackageName 설치한 패키지 이름 (없으면 null)
     * @return 설치 소스 열거형 타입
     */
    public static InstallSource fromInstaller(String installerPackageName) {
        // Any non-null installer name maps to APP_STORE; USER_SIDELOAD and TEST_DISTRIBUTION are
        // never returned here, and a null name yields DEVELOPER.
        InstallSource source = InstallSource.DEVELOPER;

        if( installerPackageName != null ) {
            source = APP_STORE;
        }

        return source;
    }

    /** 설치 소스 코드 반환 */
    public int getCode() {
        return mInstallSourceCode;
    }

    @Override
    public String toString() {
        // Prints the numeric code rather than the constant name, so APP_STORE becomes "4".
        return Integer.toString(this.mInstallSourceCode);
    }
}
