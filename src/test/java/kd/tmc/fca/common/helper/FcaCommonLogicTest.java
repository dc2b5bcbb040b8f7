/*
 * Checks the common helpers against the seeded data: the inner account map, the strategy row
 * lookup, the reference amounts with bills that do or do not count as used, and parameter reading.
 * Each test reseeds first, so a change such as disabling the group does not leak into other tests.
 */
package kd.tmc.fca.common.helper;

import static kd.tmc.fca.example.SampleData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.fca.common.util.SysParameterHelp;
import kd.tmc.fca.example.SampleData;

class FcaCommonLogicTest {

    @BeforeEach
    void seed() {
        SampleData.seed();
    }

    /** Saves a transfer bill on the parent account with rows of (sub account, amount, state, pay status). */
    private static long bill(String entity, String status, Object... rows) {
        DynamicObject bill = new DynamicObject(DynamicObjectType.of(entity));
        bill.set("billstatus", status);
        bill.set("accountbank", PARENT_ACCT);
        bill.set("currency", CNY);
        // Rows are quadruples of sub account, amount, state and pay status; amounts pass through
        // toString, so ints work.
        for (int i = 0; i < rows.length; i += 4) {
            DynamicObject row = bill.getDynamicObjectCollection("entrys").addNew();
            row.set("subacct", rows[i]);
            row.set("transamt", new BigDecimal(rows[i + 1].toString()));
            row.set("state", rows[i + 2]);
            row.set("paystatus", rows[i + 3]);
        }
        // No id is set, so the returned key is the one the store assigned, used below as pkId.
        return (Long) DataStore.save(bill).getPkValue();
    }

    @Test
    void innerAccountsByParentOrgAndCompanyThenSubAccount() {
        // Only 101_102, HEAD then EAST, appears: the south row has no inner account, so SOUTH_ACCT
        // is dropped.
        Map<Object, Map<Object, DynamicObject>> map = TransBillHelper.getInnerAccount(Set.of(EAST_ACCT, SOUTH_ACCT));
        assertEquals(Set.of(HEAD + "_" + EAST), map.keySet());
        DynamicObject inner = map.get(HEAD + "_" + EAST).get(EAST_ACCT);
        assertEquals(EAST_INNER, inner.getPkValue());
        // The inner account comes back with its currency rows, loaded by fillInnerAccounts.
        assertEquals(CNY, inner.getDynamicObjectCollection("currency").get(0).get("fbasedataid_id"));

        DynamicObject group = DataStore.load("fca_acctgroup", GROUP);
        // A disabled group is not loaded at all, so the map is empty.
        group.set("enable", false);
        DataStore.save(group);
        assertTrue(TransBillHelper.getInnerAccount(Set.of(EAST_ACCT)).isEmpty());
    }

    @Test
    void strategyIsTheGroupRowOfSubAccountAndUseOrg() {
        DynamicObject group = DataStore.get("fca_acctgroup", GROUP);
        DynamicObject east = DataStore.get("bd_accountbanks", EAST_ACCT);
        assertEquals("isfpm", AmtValidateHelper.getStrategy(group, east, DataStore.get("bos_org", EAST)).getString("downway"));
        // No row binds the east account to SOUTH, so there is no strategy; a null group also gives
        // null.
        assertNull(AmtValidateHelper.getStrategy(group, east, DataStore.get("bos_org", SOUTH)));
        assertNull(AmtValidateHelper.getStrategy(null, east, DataStore.get("bos_org", EAST)));
    }

    @Test
    void referenceAmountsAreTheBalanceLessWhatOtherUnpaidBillsTake() {
        // Bill A is the caller's own. B takes 20000 from SOUTH_ACCT. C has one row of each
        // excluded kind, plus 1000 in init and 300 in payfail, which count. D takes 4000.
        long own = bill("fca_transdownbill", "A", EAST_ACCT, 100000, "normal", "init");
        bill("fca_transdownbill", "B", SOUTH_ACCT, 20000, "normal", "init");
        bill("fca_transdownbill", "C", EAST_ACCT, 1000, "normal", "init", EAST_ACCT, 500, "discard", "init",
                EAST_ACCT, 200, "normal", "paysuccess", EAST_ACCT, 300, "normal", "payfail");
        bill("fca_transdownbill", "D", EAST_ACCT, 4000, "normal", "init");
        DynamicObject group = DataStore.get("fca_acctgroup", GROUP);
        DynamicObject byParent = group.getDynamicObjectCollection("entrys").get(0);
        DynamicObject bySub = group.getDynamicObjectCollection("entrys").get(1);
        DynamicObject parent = DataStore.get("bd_accountbanks", PARENT_ACCT);
        // Under isfpm all rows on PARENT_ACCT count: 1000000 less 20000 for B and 1300 for C gives
        // 978700. D's 4000 is not in the sum, and A is the caller's bill.
        assertEquals(new BigDecimal("978700"), AmtCalcHelper.getBillTransDownRefTransAmt(parent, EAST, CNY, own, new Date(), byParent));
        // With a pkId of 0, bill A's 100000 counts too: 978700 less 100000 gives 878700.
        assertEquals(new BigDecimal("878700"), AmtCalcHelper.getBillTransDownRefTransAmt(parent, EAST, CNY, 0L, new Date(), byParent));
        // Under issub only rows on SOUTH_ACCT count: 50000 less B's 20000 gives 30000.
        assertEquals(new BigDecimal("30000"), AmtCalcHelper.getBillTransDownRefTransAmt(DataStore.get("bd_accountbanks", SOUTH_ACCT), SOUTH, CNY, own, new Date(), bySub));
        // The parent account's used 21300 comes off the given 21700, leaving 400.
        assertEquals(new BigDecimal("400"), AmtCalcHelper.getBalanceModelAmount("fca_transdownbill", parent, CNY, HEAD, own, new BigDecimal("21700")));
    }

    @Test
    void parametersNotSetAreFalseOrEmpty() {
        assertTrue(SysParameterHelp.getFcaParameterBoolean(EAST, "defaultentry"));
        // HEAD never had defaultentry set, so it reads false; the text 1 reads as true, just as
        // true does.
        assertFalse(SysParameterHelp.getFcaParameterBoolean(HEAD, "defaultentry"));
        SystemParamServiceHelper.setParameter("fca", HEAD, "isunacctgroup", "1");
        assertTrue(SysParameterHelp.getFcaParameterBoolean(HEAD, "isunacctgroup"));
        assertEquals("bank", SystemParameterHelper.getAppStringParameter("fcs", HEAD, "balancevalue"));
        // EAST has no balancevalue, so an empty string comes back, not null.
        assertEquals("", SystemParameterHelper.getAppStringParameter("fcs", EAST, "balancevalue"));
    }
}
