/*
 * Three fee amounts held as long values, with Lombok-generated accessors.
 */
package cn.mirevo.trade.sal.finance.dto;

import lombok.Data;

@Data
public class FeeDto {
	private long tuitionFee;
	private long extraFee;
	private long promotionFee;
}
