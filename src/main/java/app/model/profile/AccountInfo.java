package app.model.profile;

/**
 * 주소록 계정 정보 (계정 이름, 계정 유형)
 */
public class AccountInfo {

    private String accountName;

    private String accountType;

    public String getAccountName() {
        return accountName;
    }

    public String getAccountType() {
        return accountType;
    }

    /**
     * 연락처 저장소에 쓸 계정 이름. "N"(계정 없음) 은 null 로 돌려줌
     *
     * @return 계정 이름
     */
    public String getName() {
        return "N".equals(accountName) ? null : accountName;
    }

    /**
     * 연락처 저장소에 쓸 계정 유형. "N"(계정 없음) 은 null 로 돌려줌
     *
     * @return 계정 유형
     */
    public String getType() {
        return "N".equals(accountType) ? null : accountType;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }
}
