/*
 * Handles delete, submit, unsubmit, audit and unaudit on the declaration list. On delete, the
 * validator blocks a drawback declaration when a tcetr_ckts_dgdj draft exists for the same org and
 * period with a later batch. beginOperationTransaction then deletes each bill's report data and
 * keeps only the bills that raised no exception. endOperationTransaction groups the ids of the
 * bills it receives by type and passes each group to CktsDraftSbbStatusUtils.deleteSbbMess. For
 * the other four operations, beginOperationTransaction reloads the bills and passes them, with the
 * operation key, to DeclareService.updateData.
 */
package kd.taxc.tcetr.opplugin.sbb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcetr.business.draft.PatchNumberService;
import kd.taxc.tcetr.business.sbb.DeclareService;
import kd.taxc.tcetr.formplugin.draft.CktsDraftSbbStatusUtils;

/**
 * @Description 申报表列表操作插件
 */
public class DeclareQueryListOp extends AbstractOperationServicePlugIn {
	private static Log logger = LogFactory.getLog(DeclareQueryListOp.class);
	private static PatchNumberService patchNumberService = new PatchNumberService();

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Loads type, the period dates and the batch number so the validator and the transaction
		// hooks can read them.
		e.getFieldKeys().add("type");
		e.getFieldKeys().add("skssqq");
		e.getFieldKeys().add("skssqz");
		e.getFieldKeys().add("batchno");
		e.getFieldKeys().add("type");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				String operateKey = getOperateKey();
				// The validator acts only on delete, so every other operation passes it unchecked.
				if ("delete".equals(operateKey)) {
					for (ExtendedDataEntity data : dataEntities) {
						DynamicObject dataEntity = data.getDataEntity();
						DynamicObject org = dataEntity.getDynamicObject("org");
						Date skssqq = dataEntity.getDate("skssqq");
						Date skssqz = dataEntity.getDate("skssqz");
						String batchno = dataEntity.getString("batchno"); 
						String type = dataEntity.getString("type");
						// Only declarations of type drawback are checked for later batches.
						if ("drawback".equals(type)) {
							//系统已存在此申报表（税务组织：XX；申报期间：YYYY年MM月-YYYY年MM月）后续“批次”的底稿，无法删除此申报表，请删除后续“批次”的底稿后再删除申报表。
							boolean exists = QueryServiceHelper.exists("tcetr_ckts_dgdj", new QFilter[] {
									new QFilter("org","=",org.getLong("id")),
									new QFilter("sbny","=",skssqq),
									new QFilter("sbpc",">",batchno)
							});
							if (exists) {
								// The message is a plain error, not a fatal one; it names the org
								// and shows the two period dates joined by a hyphen.
								addErrorMessage(data,String.format(ResManager.loadKDString("系统已存在此申报表（税务组织：%1$s；申报期间：%2$s）后续“批次”的底稿，"
										+ "无法删除此申报表，请删除后续“批次”的底稿后再删除申报表。", "DeclareQueryListOp_0", "taxc-tcetr", new Object[]{}),
										org.getString("name"),DateUtils.format(skssqq, DateUtils.YYYYMMDD_CHINESE)+"-"+DateUtils.format(skssqz, DateUtils.YYYYMMDD_CHINESE)
										));
							}
						}
					}
				}

			}
		});
	}

	/**
	 * This runs only for bills that survived beginOperationTransaction. The ids are grouped by
	 * their bill's type.
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		// 删除成功则删除缓存、状态
		String operationKey = e.getOperationKey();
		if ("delete".equals(operationKey)) {
			DynamicObject[] dataEntities = e.getDataEntities();
			// Bills are grouped by their type field; two drawback bills and one bill of another
			// type give two entries, each listing primary keys in input order.
			Map<String, List<Object>> ids = Arrays.stream(dataEntities).collect(Collectors.groupingBy(d -> d.getString("type"),
					Collectors.mapping(DataEntityBase::getPkValue, Collectors.toList())));
			// deleteSbbMess is called once for each type, with that type and its list of ids.
			ids.forEach(CktsDraftSbbStatusUtils::deleteSbbMess);
		}
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs args) {
		String operationKey = args.getOperationKey();
		if ("delete".equals(operationKey)) {
			DynamicObject[] dataEntities = args.getDataEntities();
			List<DynamicObject> successObjs = new ArrayList<>();
			// Each bill is handled on its own, so a failure on one bill does not stop the others.
			for (DynamicObject entity : dataEntities) {
				try {
					Object pkValue = entity.getPkValue();
					// Reloads the bill by primary key to read its stored type, which selects the
					// report data to delete.
					DynamicObject declare = BusinessDataServiceHelper.loadSingle(pkValue, billEntityType.getName());
					String templatetype = declare.getString("type");
					DeclareService.deleteReportByFilter(templatetype, new QFilter("id", "=", pkValue));
					successObjs.add(entity);
				} catch (Exception e) {
					logger.error(e);
					String msg = String.format(ResManager.loadKDString("%s：删除申报数据失败。", "DeclareQueryListOp_1",
							"taxc-tcetr", new Object[0]), entity.getString("billno"));
					ValidationErrorInfo info = new ValidationErrorInfo("", "", 0, 0, "delete_declare_error", "", msg,
							ErrorLevel.Error);
					this.operationResult.addErrorInfo(info);
				}
			}
			// Replacing the data entities keeps only the bills whose report data was deleted for
			// the remaining steps of the operation.
			args.setDataEntities(successObjs.toArray(new DynamicObject[0]));
		}
		if ("submit".equals(operationKey) || "unsubmit".equals(operationKey) || "audit".equals(operationKey)
				|| "unaudit".equals(operationKey)) {
			// Reloads full bills by id through the entity's metadata, so updateData gets every
			// field and not only the prepared ones.
			List<Long> ids = Arrays.stream(args.getDataEntities()).map(s -> s.getLong("id")).collect(Collectors.toList());
			DynamicObject[] declares = BusinessDataServiceHelper.load(ids.toArray(),
					EntityMetadataCache.getDataEntityType(this.billEntityType.getName()));
			DeclareService.updateData(Arrays.stream(declares).collect(Collectors.toList()), operationKey);
		}

	}


}
