/*
 * Drives the transfer bill list plugin (TransBillList) through a ListView. Each test seeds sample
 * data, saves audited bills with bill() and opens a list with open(). It then selects bills,
 * clicks toolbar items, and answers confirms or closes dialogs. Finally it checks what the view
 * recorded (tips, confirms, shown forms, invoked operations) and which server operations ran. The
 * server operation log in OperationServiceHelper is static and shared, so setUp clears it and
 * executed() drains it. Each assertion therefore sees only the operations run since the previous
 * read. Both the up and the down entity are opened with the same plugin class.
 */
package kd.tmc.fca.formplugin.transbill;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.fbp.common.param.ParamMap;
import kd.tmc.fca.common.exception.FcaException;
import kd.tmc.fca.example.SampleData;

class TransBillListTest {
    private static final String UP = "fca_transupbill";
    private static final String DOWN = "fca_transdownbill";

    @BeforeEach
    void setUp() {
        // Reseeding before every test gives each one the same starting data;
        // newBillOffersPendingApplications relies on the seed holding exactly one untreated up
        // application.
        SampleData.seed();
        // The log is static, so operations run by an earlier test would otherwise appear in this
        // test's executed() results.
        OperationServiceHelper.getExecuted().clear();
    }

    /** Saves an audited transfer bill with the given rows (field, value pairs). */
    private static DynamicObject bill(String entity, String billno, String source, boolean voucher, Object[]... rows) {
        DynamicObject b = new DynamicObject(DynamicObjectType.of(entity));
        b.set("billno", billno);
        b.set("billstatus", "C");
        b.set("sourcetype", source);
        b.set("isvoucher", voucher);
        // Each row array alternates field name and value, so row("state", "normal",
        // "acttradedate", d) sets two fields on one entry row; an odd-length array throws
        // ArrayIndexOutOfBoundsException on its last key.
        for (Object[] r : rows) {
            // addNew gives the row its 1-based seq, so rows keep the order they are passed in.
            DynamicObject e = b.getDynamicObjectCollection("entrys").addNew();
            for (int i = 0; i < r.length; i += 2) {
                e.set((String) r[i], r[i + 1]);
            }
        }
        // The saved object is returned so callers can take both the bill id and its entry rows'
        // ids, as followUpFormsAfterOperations does to link an inner detail to the second row.
        return DataStore.save(b);
    }

    private static Object[] row(Object... kv) {
        return kv;
    }

    private static Object id(DynamicObject o) {
        return o.getPkValue();
    }

    /**
     * Custom parameters come as name, value pairs; each call builds a new TransBillList, so no
     * plugin state carries over between views.
     */
    private static ListView open(String entity, Object... params) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entity);
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        return ListView.open(p, new TransBillList());
    }

    /** The server-side operations run so far, as "key ids", then forgotten. */
    private static List<String> executed() {
        // Element 0 of a log entry is the operation key and element 2 the ids it ran on; bill id 7
        // run under barpayconfirm reads "barpayconfirm [7]".
        List<String> done = OperationServiceHelper.getExecuted().stream()
                .map(x -> x[0] + " " + List.of((Object[]) x[2])).collect(Collectors.toList());
        // Draining the log means two consecutive calls never report the same operation, which the
        // emptiness checks after later clicks depend on.
        OperationServiceHelper.getExecuted().clear();
        return done;
    }

    /**
     * Reads the view's own record of invoked operations, which also holds client-side ones such as
     * refresh that never reach the server log.
     */
    private static List<String> ops(ListView v) {
        return v.operations.stream().map(o -> (String) o[0]).collect(Collectors.toList());
    }

    /**
     * Throws IndexOutOfBoundsException when no form has been shown yet.
     */
    private static FormShowParameter last(ListView v) {
        return v.shownForms.get(v.shownForms.size() - 1);
    }

    /**
     * Element 0 of a confirm is its title; element 1, read directly in some tests, holds the
     * detailed message.
     */
    private static String confirm(ListView v) {
        return (String) v.confirms.get(v.confirms.size() - 1)[0];
    }

    @Test
    void newBillOffersPendingApplications() {
        ListView v = open(UP);
        // click returns false because the plugin stops the new bill to ask about the pending
        // application first.
        assertFalse(v.click("tblnew"));
        assertEquals("有未处理的上划申请任务，是否前往处理？", confirm(v));
        assertTrue(((String) v.confirms.get(0)[1]).startsWith("您名下有1个未处理的上划申请任务"));
        // Yes opens the application list, filtered to status B and flagged untreated, instead of a
        // new bill.
        v.answer(MessageBoxResult.Yes);
        ListShowParameter shown = (ListShowParameter) last(v);
        assertEquals("fca_applytransupbill", shown.getBillFormId());
        assertEquals("billstatus = B", shown.getCustomParam("filter"));
        assertEquals(Boolean.TRUE, shown.getCustomParam("isUnTreated"));
    }

    @Test
    void payConfirmAsksForThePayDate() {
        // One live row is dated and the other is not, so the plugin cannot take the pay date from
        // the rows and must ask for it.
        Object b = id(bill(UP, "P1", "manual", false, row("state", "normal", "acttradedate", new Date()), row("state", "normal")));
        ListView v = open(UP);
        v.select(b);
        v.click("barpayconfirm");
        // Nothing runs until the dialog returns.
        assertTrue(executed().isEmpty());
        FormShowParameter dlg = last(v);
        assertEquals("fca_transpaydlg", dlg.getFormId());
        ParamMap data = new ParamMap();
        // Month 2 is March in GregorianCalendar, so the operation gets the option variable paydate
        // = "20240305".
        data.put("payDate", new GregorianCalendar(2024, 2, 5).getTime());
        v.close(dlg, data);
        assertEquals(List.of("barpayconfirm [" + b + "]"), executed());
        assertEquals("20240305", ((OperateOption) v.operations.get(0)[1]).getVariableValue("paydate"));
        // A completed operation is followed by a list refresh.
        assertEquals(List.of("barpayconfirm", "refresh"), ops(v));
    }

    @Test
    void payBeiNeedsALiveUnpaidBeiRow() {
        // B1's bei row is already paid, B2's only bei row is discarded, and B3's bei row failed
        // and stays live.
        Object paid = id(bill(DOWN, "B1", "manual", false, row("paychanel", "bei", "paystatus", "paysuccess"), row("paychanel", "online")));
        Object gone = id(bill(DOWN, "B2", "manual", false, row("paychanel", "bei", "state", "discard")));
        Object live = id(bill(DOWN, "B3", "manual", false, row("paychanel", "bei", "paystatus", "payfail")));
        ListView v = open(DOWN);
        v.select(paid, gone);
        // With no selected bill holding a live unpaid bei row, the click is refused with a tip.
        assertFalse(v.click("barpaybei"));
        assertEquals(List.of("本单选择的支付渠道不支持提交银企付款。"), v.tips);
        v.select(paid, live);
        v.click("barpaybei");
        // One qualifying bill (B3) is enough for the whole selection, including B1, to be
        // submitted.
        assertEquals(List.of("barpaybei [" + paid + ", " + live + "]"), executed());
        assertEquals(List.of("barpaybei", "refresh"), ops(v));
    }

    @Test
    void payCancelAsksFirst() {
        Object b = id(bill(UP, "C1", "manual", false, row("state", "normal")));
        ListView v = open(UP);
        v.select(b);
        v.click("paycancel");
        assertTrue(executed().isEmpty());
        // paycancel only runs after Yes is answered on its confirm.
        v.answer(MessageBoxResult.Yes);
        assertEquals(List.of("paycancel [" + b + "]"), executed());
        assertEquals(List.of("paycancel", "refresh"), ops(v));
    }

    @Test
    void filterParameterSetsColumnDefaults() {
        // "billstatus:A,C" is split on the comma into the third column's defaults, while the
        // company and currency columns stay empty.
        ListView v = open(DOWN, "filter", "billstatus:A,C");
        assertEquals(List.of(List.of(), List.of(), List.of("A", "C")), defaults(v));
    }

    /** The default values of the company, currency and billstatus columns. */
    private static List<List<Object>> defaults(ListView v) {
        return v.filterColumns.stream().map(FilterColumn::getDefaultValues).collect(Collectors.toList());
    }

    @Test
    void changePayChannelWantsOneBill() {
        Object a = id(bill(UP, "S1", "manual", false, row("state", "normal")));
        Object b = id(bill(UP, "S2", "manual", false, row("state", "normal")));
        ListView v = open(UP);
        // With two bills selected, the plugin shows a tip and neither runs an operation nor opens
        // the change form.
        v.select(a, b);
        v.click("changepaychannel");
        assertEquals(List.of("请选择单条数据进行处理。"), v.tips);
        assertTrue(executed().isEmpty());
        assertTrue(v.shownForms.isEmpty());
    }

    @Test
    void followUpFormsAfterOperations() {
        DynamicObject b = bill(UP, "T1", "manual", false, row("state", "normal"), row("state", "normal"));
        // Detail 901 is linked through bankcheckflag to the second entry row's id, which is how
        // trackinnerdetail finds it.
        SampleData.save("ifm_transdetail", 901L, "billno", "NB-1", "bankcheckflag", b.getDynamicObjectCollection("entrys").get(1).getPkValue().toString());
        ListView v = open(UP);
        v.select(id(b));
        v.click("changepaychannel");
        assertEquals("fca_transchgbill", last(v).getFormId());
        // changepaychannel passes the source bill id and entity to fca_transchgbill as custom
        // parameters.
        assertEquals(id(b), last(v).getCustomParam("sourceId"));
        assertEquals(UP, last(v).getCustomParam("sourceType"));
        // discardpaydtl reopens the bill itself by its pk.
        v.click("discardpaydtl");
        assertEquals(UP, last(v).getFormId());
        assertEquals(id(b), ((BillShowParameter) last(v)).getPkId());
        // With exactly one linked detail, trackinnerdetail opens that detail directly rather than
        // a list.
        v.click("trackinnerdetail");
        assertEquals("ifm_transdetail", last(v).getFormId());
        assertEquals(901L, ((BillShowParameter) last(v)).getPkId());
        // Each of the three clicks also ran its server operation; only the keys are compared here.
        assertEquals(List.of("changepaychannel", "discardpaydtl", "trackinnerdetail"), executed().stream().map(s -> s.split(" ")[0]).collect(Collectors.toList()));
    }

    @Test
    void newBillConfirmYesNoAndPermission() {
        // An audited down application under the head org, with one entry row, creates a pending
        // task for the down list.
        DynamicObject apply = new DynamicObject(DynamicObjectType.of("fca_applytransdownbill"));
        apply.set("billstatus", "C");
        apply.set("parentorg", SampleData.HEAD);
        apply.getDynamicObjectCollection("entrys").addNew();
        DataStore.save(apply);
        ListView v = open(DOWN);
        v.click("tblnew");
        assertEquals("有未处理的请款申请任务，是否立即前往处理。", confirm(v));
        // No skips the task and opens a new, unsaved down bill, hence the null pk.
        v.answer(MessageBoxResult.No);
        assertEquals(DOWN, last(v).getFormId());
        assertNull(((BillShowParameter) last(v)).getPkId());
        v.click("tblnew");
        // Without permission, Yes throws FcaException and opens nothing, so only the form opened
        // by No has been shown.
        assertThrows(FcaException.class, () -> v.answer(MessageBoxResult.Yes));
        assertEquals(1, v.shownForms.size());
        // Once the user holds this permission item on the head org, Yes opens the application
        // list.
        PermissionServiceHelper.grant(SampleData.USER, "fca_control_index", "04PGNGN13ZLV", SampleData.HEAD);
        v.click("tblnew");
        v.answer(MessageBoxResult.Yes);
        assertEquals("fca_applytransdownbill", ((ListShowParameter) last(v)).getBillFormId());
        // without a pending application (all rows generated) the new bill opens at once
        DynamicObject up = DataStore.load("fca_applytransupbill", SampleData.APPLY);
        // Only the seeded application's first row is flagged; this is enough to leave no pending
        // up task.
        up.getDynamicObjectCollection("entrys").get(0).set("isgeneratebill", true);
        DataStore.save(up);
        ListView u = open(UP);
        assertTrue(u.click("tblnew"));
        assertTrue(u.confirms.isEmpty());
        assertEquals(UP, last(u).getFormId());
    }

    @Test
    void payConfirmRunsDirectlyOrIsCancelled() {
        // D1 has a dated live row and a discarded one, D2 has only discarded rows, D3 comes from
        // paypassive, and D4 has a live row without a date.
        Object dated = id(bill(UP, "D1", "manual", false, row("state", "normal", "acttradedate", new Date()), row("state", "discard")));
        Object gone = id(bill(UP, "D2", "manual", false, row("state", "discard")));
        Object passive = id(bill(UP, "D3", "paypassive", false, row("state", "normal")));
        Object undated = id(bill(UP, "D4", "manual", false, row("state", "normal")));
        ListView v = open(UP);
        // Both no selection and an all-discarded selection are refused.
        assertFalse(v.click("barpayconfirm"));
        v.select(gone);
        assertFalse(v.click("barpayconfirm"));
        v.select(dated);
        // D1 runs at once because discarded rows are ignored and its only live row is dated.
        v.click("barpayconfirm");
        v.select(passive);
        // D3 runs at once despite having no date, because of its paypassive source type.
        v.click("barpayconfirm");
        assertEquals(List.of("barpayconfirm [" + dated + "]", "barpayconfirm [" + passive + "]"), executed());
        v.select(undated);
        v.click("barpayconfirm");
        // Closing the pay-date dialog with no data cancels the operation.
        v.close(last(v), null);
        assertTrue(executed().isEmpty());
        assertEquals(1, v.shownForms.size());
    }

    @Test
    void payCancelConfirmsByVoucherCountAndUnsubmit() {
        Object plain = id(bill(UP, "V0", "manual", false, row("state", "normal")));
        Object v1 = id(bill(UP, "V1", "manual", true, row("state", "normal")));
        Object v2 = id(bill(UP, "V2", "manual", true, row("state", "normal")));
        ListView v = open(UP);
        // With nothing selected, the click gives a tip and raises no confirm.
        v.click("paycancel");
        assertEquals(List.of("请选择要执行的数据。"), v.tips);
        assertTrue(v.confirms.isEmpty());
        v.select(plain);
        v.click("paycancel");
        assertEquals("是否确定取消付款？", confirm(v));
        v.select(plain, v1);
        v.click("paycancel");
        // With exactly one voucher bill selected, its message, carrying the bill number in
        // parentheses, goes into the title before the question.
        assertEquals("(V1)单据已经生成凭证。，是否继续取消付款？", confirm(v));
        v.select(v1, v2);
        v.click("paycancel");
        // Two or more voucher bills put a count in the title instead.
        assertEquals("存在2个已生成凭证的单据，是否继续取消付款？", confirm(v));
        // The per-bill lines, each ending in CRLF, go into the message of the third confirm raised
        // in this test.
        assertEquals("(V1)单据已经生成凭证。\r\n(V2)单据已经生成凭证。\r\n", v.confirms.get(2)[1]);
        v.answer(MessageBoxResult.No);
        // Answering No runs nothing.
        assertTrue(executed().isEmpty());
        v.confirms.clear();
        v.select(plain);
        v.click("unsubmit");
        v.answer(MessageBoxResult.Yes);
        // unsubmit is recorded without a following refresh.
        assertEquals(List.of("unsubmit"), ops(v));
        // The bill goes back to status A.
        assertEquals("A", DataStore.load(UP, plain).getString("billstatus"));
    }

    @Test
    void filterParameterForms() {
        List<List<Object>> none = List.of(List.of(), List.of(), List.of());
        // A value with nothing after the colon, and the form a:b:c, both leave every column
        // without defaults.
        assertEquals(none, defaults(open(UP, "filter", "billstatus:", "isshowfilterbarap", "no")));
        assertEquals(none, defaults(open(UP, "filter", "a:b:c", "isshowfilterbarap", "no")));
        List<Object> blank = List.of("");
        // With isshowfilterbarap set to no, every column's default becomes a single empty string
        // rather than the company id.
        assertEquals(List.of(blank, blank, blank), defaults(open(UP, "filter", "company:" + SampleData.EAST, "isshowfilterbarap", "no")));
        // Without that parameter, the company id goes to the first column as a string.
        assertEquals(List.of(List.of("" + SampleData.EAST), List.of(), List.of()), defaults(open(UP, "filter", "company:" + SampleData.EAST)));
    }

    @Test
    void singleSelectionCountsBillsNotRows() {
        Object b = id(bill(UP, "R1", "manual", false, row("state", "normal"), row("state", "normal")));
        ListView v = open(UP);
        v.click("discardpaydtl");
        // Nothing selected gives a tip and runs nothing.
        assertEquals(List.of("请选择要执行的数据。"), v.tips);
        // Selecting the same bill twice, as two rows of one bill would be, still counts as a
        // single bill, so the action runs once with one id.
        v.select(b, b);
        v.click("discardpaydtl");
        assertEquals(List.of("discardpaydtl [" + b + "]"), executed());
    }

    @Test
    void innerDetailTipOrList() {
        DynamicObject b = bill(UP, "I1", "manual", false, row("state", "normal"), row("state", "normal"));
        ListView v = open(UP);
        v.select(id(b));
        v.click("trackinnerdetail");
        // No detail links to either row, so only a tip is shown.
        assertEquals(List.of("没有关联的内部交易明细。"), v.tips);
        // A detail is linked to each of the two rows, so trackinnerdetail opens a list holding
        // both instead of a single form.
        for (DynamicObject r : b.getDynamicObjectCollection("entrys")) {
            SampleData.save("ifm_transdetail", 0L, "bankcheckflag", r.getPkValue().toString());
        }
        v.click("trackinnerdetail");
        ListShowParameter list = (ListShowParameter) last(v);
        assertEquals("ifm_transdetail", list.getBillFormId());
        assertEquals(2, v.candidates(list).size());
    }
}
