/*
 * Looks up the LoginAccountContent bean statically through SpringContextUtil, and returns null
 * instead of failing when no bean named loginAccountContent exists.
 */
package live.jialing.platform.context;

import live.jialing.core.context.LoginAccountContent;

public class LoginAccountContentUtil {

    public static LoginAccountContent getLoginAccountContent() {
        // The check is by bean name but the fetch is by type, so it relies on that bean being the
        // only LoginAccountContent.
        if(SpringContextUtil.getApplicationContext().containsBean("loginAccountContent")) {
            return SpringContextUtil.getApplicationContext().getBean(LoginAccountContent.class);
        }else {
            return null;
        }
    }

    public static String currentLoginAccount(){
        LoginAccountContent loginAccountContent = getLoginAccountContent();
        if(loginAccountContent!=null) return loginAccountContent.currentLoginAccount();
        else return null;
    }
}
